/*
 * Contract for a block range: init first, then writeBlock for each block, then close.
 */
package com.melretor.extstream;

import java.io.IOException;

public interface Zone
{
	public long getStart();
	public int getLength();

	public void init();
	public boolean writeBlock(byte[] block) throws IOException;
	public void close() throws IOException;
	public String info();
}
