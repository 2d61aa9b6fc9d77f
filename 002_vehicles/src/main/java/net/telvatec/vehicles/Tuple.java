/*
 * A mutable pair whose two public fields may be left null.
 */
package net.telvatec.vehicles;

public class Tuple<A, B> {

	public A a;
	public B b;

	public Tuple() {
	}

	public Tuple(A a, B b) {
		this.a = a;
		this.b = b;
	}

}
