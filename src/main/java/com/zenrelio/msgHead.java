/*
 * Mutable message header whose public fields can be assigned directly or through setters. The
 * setters only assign, with no range checks, so each short or byte field keeps whatever value the
 * caller casts into it.
 */
package com.zenrelio;

public class msgHead {
	public short cmd;
	public short pad;
	public short size;
	public byte  nextNum;
	public byte  sort;
	public int   time;
	public int   index;
	public void setCmd(short cmd) {
		this.cmd = cmd;
	}
	
	public void setPad(short pad) {
		this.pad = pad;
	}
	
	public void setSize(short size) {
		this.size = size;
	}
	
	public void setNextNum(byte nextNum) {
		this.nextNum = nextNum;
	}
	
	public void setSort(byte sort) {
		this.sort = sort;
	}
	
	public void setTime(int time) {
		this.time = time;
	}
	
	public void setIndex(int index) {
		this.index = index;
	}
}
