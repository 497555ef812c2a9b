/*
 * Stand-in for the date language runtime's CompareType, which can't be had here.
 */
package jetbrains.mps.baseLanguage.dates.runtime;

public enum CompareType {
    EQ, GT, LT
}
