/*
 * Empty public class with no fields, methods or constructors.
 */
package com.selreto.buddy;

public class DataBindingTriggerClass {
}
