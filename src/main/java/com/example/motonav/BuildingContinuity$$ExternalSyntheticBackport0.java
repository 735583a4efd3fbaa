/*
 * Declares an empty final class with no members or behaviour.
 */
package com.example.motonav;

public final class BuildingContinuity$$ExternalSyntheticBackport0 {}
