package com.galnolio.scheduler;

/**
 * Posted by DeleteAllConfirmListener to clear every schedule through ScheduleUtils.
 */
class DeleteAllRefreshTask implements Runnable {
	final DeleteAllConfirmListener parent;

	DeleteAllRefreshTask(DeleteAllConfirmListener parent) {
		this.parent = parent;
	}

	@Override
	public void run() {
		ScheduleUtils.clearAllSchedules(parent.adapter.context, parent.adapter.host);
	}
}
