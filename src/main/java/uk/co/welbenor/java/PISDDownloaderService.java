package uk.co.welbenor.java;

import com.google.android.vending.expansion.downloader.DownloaderService;

/**
 * The download service that PISDOBBMANAGER starts, checked against the Google Play key that
 * PISDVIEW handed PISDOBBMANAGER.
 */
public class PISDDownloaderService extends DownloaderService
{
	@Override
	public String getPublicKey()
	{
		return PISDOBBMANAGER.google_play_key;
	}
}
