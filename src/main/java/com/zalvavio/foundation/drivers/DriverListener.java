package com.zalvavio.foundation.drivers;

/**
 * This interface should be implemented by any classes that wish to listen for
 * changes to the driver.
 */
interface DriverListener
{
	/**
	 * This method gets called whenever the driver is changed.
	 */
	void driverChanged(ChannelDriver c);
}
