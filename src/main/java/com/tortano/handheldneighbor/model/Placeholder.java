/*
 * Empty class with no fields or methods.
 */
package com.tortano.handheldneighbor.model;

public class Placeholder {
}
