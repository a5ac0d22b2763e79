/*
 * Declares an empty public class with no fields or methods.
 */
package com.evraria.eno.receiver;

public class TimeChangeReceiver {
}
