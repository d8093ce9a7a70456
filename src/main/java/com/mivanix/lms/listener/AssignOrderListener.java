/*
 * Callback set on LootOrderAdapter to report, by list position, whether assigning an order
 * succeeded, with a type code when it failed.
 */
package com.mivanix.lms.listener;

public interface AssignOrderListener {
	public void onAssignSuccess(int position);
	public void onAssignFailed(int type, int position);
}
