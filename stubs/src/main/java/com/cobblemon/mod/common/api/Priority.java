// Stand-in for Cobblemon's event Priority; not the real mod.
package com.cobblemon.mod.common.api;

public enum Priority { HIGHEST, HIGH, NORMAL, LOW, LOWEST }
