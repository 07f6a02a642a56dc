// Stand-in of the host (issue tracker): the comparisons of DateTimeOperations.compare.
package jetbrains.mps.baseLanguage.dates.runtime;

public enum CompareType {
  EQ, GT
}
