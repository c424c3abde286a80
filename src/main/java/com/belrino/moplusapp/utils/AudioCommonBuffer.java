/*
 * Wraps a shared LinkedList with a lock and condition for producer and consumer threads. Callers
 * must call lock before await or signal, because Condition requires the lock to be held, and then
 * call unlock. The list itself is returned as is, with no locking of its own.
 */
package com.belrino.moplusapp.utils;

import java.util.LinkedList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AudioCommonBuffer {
	private LinkedList mCommonBuffer;
	private Lock mCommonBufferLock = null;
	private Condition mCommonBufferCondition = null;
	public AudioCommonBuffer(){
		mCommonBufferLock = new ReentrantLock();
		mCommonBufferCondition = mCommonBufferLock.newCondition();
		mCommonBuffer=new LinkedList();
	}
	/**
	 * An interrupt is printed and swallowed, so returning from here does not prove a signal
	 * arrived. Recheck the buffer.
	 */
	public void await(){
		 try {
			mCommonBufferCondition.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	public LinkedList getCommonBuffer(){
		return mCommonBuffer;
	}
	public void lock(){
		mCommonBufferLock.lock();
	}
	public void signal(){
		mCommonBufferCondition.signal();
	}
	public void unlock(){
		mCommonBufferLock.unlock();
	}
}
