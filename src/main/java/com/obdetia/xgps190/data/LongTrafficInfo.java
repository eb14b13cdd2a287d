/*
 * An empty type in the data package, with no fields or methods.
 */
package com.obdetia.xgps190.data;

public class LongTrafficInfo {
}
