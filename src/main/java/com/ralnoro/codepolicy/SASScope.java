package com.ralnoro.codepolicy;

import java.lang.annotation.Documented;

/**
 * Marks a class or interface as part of the code that the SAS code policy covers.
 */
@Documented
public @interface SASScope
{
}
