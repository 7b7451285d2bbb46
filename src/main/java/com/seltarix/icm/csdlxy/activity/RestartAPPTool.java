/*
 * Declares an empty class with no fields or methods.
 */
package com.seltarix.icm.csdlxy.activity;

public class RestartAPPTool {

}
