/*
 * Serializable IHeartBeat wrapping one HeartBeatStatus. It starts with an empty status, so
 * getStatus is non-null unless setStatus is given null.
 */
package obvatia.loadbalancer;

import java.io.Serializable;

public class HeartBeat implements IHeartBeat, Serializable {
	private static final long serialVersionUID = 1L;

	private HeartBeatStatus status = new HeartBeatStatus();

	@Override
	public HeartBeatStatus getStatus() {
		return status;
	}

	@Override
	public void setStatus(HeartBeatStatus status) {
		this.status = status;
	}
}
