/*
 * Holds two values of independent types in public, mutable fields.
 */
package com.privezo.alto;

public class AltoPair<ClassA, ClassB> {
	public ClassA objectOne;
	public ClassB objectTwo;

	public AltoPair(ClassA objectOne, ClassB objectTwo) {
		this.objectOne = objectOne;
		this.objectTwo = objectTwo;
	}
}
