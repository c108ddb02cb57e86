/*
 * Base class of records desugared by R8: the records below extend it and write their own equals,
 * hashCode and toString.
 */
package com.android.tools.r8;

public abstract class RecordTag {
    protected RecordTag() {}
}
