/*
 * Empty public class with no fields or methods.
 */
package com.jalvaro.tafseerequran7_3;

public class placeholder {
	
}
