/*
 * Holds two public mutable fields, Name and age, with no behavior.
 */
package hello;

public class Student {
	public String Name;
	public int age;
}
