/**
 * Mouse position with the elapsed time in milliseconds.
 */
class TimedPos {
	/**
	 * Milliseconds since the run started, 0 for the first point.
	 */
	private final long time;
	private final double hx;
	private final double hy;
	
	public TimedPos(long time, double hx, double hy) {
		this.time = time;
		this.hx = hx;
		this.hy = hy;
	}
	
	public long getTime() {
		return this.time;
	}
	
	public double getX() {
		return this.hx;
	}
	
	public double getY() {
		return this.hy;
	}
	
}
