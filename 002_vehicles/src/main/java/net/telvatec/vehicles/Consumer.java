/*
 * A single-method callback that receives one value of type T.
 */
package net.telvatec.vehicles;

public interface Consumer<T> {

	void accept(T t);

}
