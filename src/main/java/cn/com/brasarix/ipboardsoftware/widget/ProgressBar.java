/*
 * Declares an empty public class with no fields or methods.
 */
package cn.com.brasarix.ipboardsoftware.widget;

public class ProgressBar
{
}
