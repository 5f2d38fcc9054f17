/*
 * Persistent counter; getNextId increments first, so the first id is 1.
 */
package com.welsavel.CFA;

public class Db4oIncrementedId {
	public long id = 0;
	
	public long getNextId() {
		id += 1;
		return id;
	}
	
	public void resetId() {
		id = 0;
	}
}
