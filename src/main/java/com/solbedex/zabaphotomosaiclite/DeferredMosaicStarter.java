/*
 * Posted runnable that refreshes CreateMosaicActivity's progress only if the mosaic job is still
 * active and attached.
 */
package com.solbedex.zabaphotomosaiclite;

class DeferredMosaicStarter implements Runnable {

	final MosaicGenerator job;
		
	DeferredMosaicStarter(MosaicGenerator mosaicMaker) {
		job = mosaicMaker;		
	}
	
	@Override
	public void run() {
		if (!job.cancelled && job.activity != null) {
			((CreateMosaicActivity) job.activity).updateProgress();
		}		
	}
	
}
