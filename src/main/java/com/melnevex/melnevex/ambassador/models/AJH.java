package com.melnevex.melnevex.ambassador.models;

/**
 * Common base class of the ambassador journey history models.
 */
public class AJH {
}
