/*
 * Applies a downloader's result to its activity. A non-null bitmap is shown, stored as
 * targetBitmap and the hint cleared; otherwise the target image is cleared and a prompt hint is
 * shown.
 */
package com.solbedex.zabaphotomosaiclite;

class UiPostRunnable implements Runnable {
	
	final BitmapDownloader downloader;
	
	UiPostRunnable(BitmapDownloader downloader) {
		this.downloader = downloader;
	}

	@Override
	public void run() {
		// Does nothing when no activity is attached. The activity must be a NewMosaicActivity,
		// because it is cast.
		if (this.downloader.activity != null) {
			if (this.downloader.bitmap != null) {
				((NewMosaicActivity) this.downloader.activity).targetImageView.setImageBitmap(this.downloader.bitmap);	
				((NewMosaicActivity) this.downloader.activity).targetBitmap = this.downloader.bitmap;
				((NewMosaicActivity) this.downloader.activity).targetHintText.setText(R.string.empty_string);
			} else {
				((NewMosaicActivity) this.downloader.activity).clearTargetImage();
				((NewMosaicActivity) this.downloader.activity).targetHintText.setText(R.string.new_mosaic_click_target);
			}
		}
	}

}
