/* Stand-in for Servoy 8, which loads these plugins and cannot be had here: only what the plugins call. */
package com.servoy.j2db.server.shared;

/**
 * The timings of one action, aggregated as they are added.
 */
public class PerformanceTimingAggregate
{
	private final String action;
	private final int type;
	private final String typeString;
	private int count;
	private long totalTime;
	private long totalIntervalTime;
	private long minTime = Long.MAX_VALUE;
	private long maxTime;
	private double sumOfSquares;

	public PerformanceTimingAggregate(String action, int type, String typeString)
	{
		this.action = action;
		this.type = type;
		this.typeString = typeString;
	}

	public void addTiming(long timeMS, long intervalTimeMS)
	{
		count++;
		totalTime += timeMS;
		totalIntervalTime += intervalTimeMS;
		minTime = Math.min(minTime, timeMS);
		maxTime = Math.max(maxTime, timeMS);
		sumOfSquares += (double)timeMS * timeMS;
	}

	public String getAction()
	{
		return action;
	}

	public int getType()
	{
		return type;
	}

	public String getTypeString()
	{
		return typeString;
	}

	public int getCount()
	{
		return count;
	}

	public long getTotalTimeMS()
	{
		return totalTime;
	}

	public long getAverageTimeMS()
	{
		return count == 0 ? 0 : totalTime / count;
	}

	public long getTotalIntervalTimeMS()
	{
		return totalIntervalTime;
	}

	public long getAverageIntervalTimeMS()
	{
		return count == 0 ? 0 : totalIntervalTime / count;
	}

	public long getMinTimeMS()
	{
		return count == 0 ? 0 : minTime;
	}

	public long getMaxTimeMS()
	{
		return maxTime;
	}

	public double getStandardDeviation()
	{
		if (count == 0) return 0;
		double mean = (double)totalTime / count;
		return Math.sqrt(Math.max(0, sumOfSquares / count - mean * mean));
	}
}
