package duration

/** The base that DurationUnitParser extends; it declares nothing of its own. */
abstract class DurationBase
