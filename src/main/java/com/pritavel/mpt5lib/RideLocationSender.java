/*
 * Sends the start and end addresses of a finished ride to the device as ride text. While active is
 * set, each call to step checks the taxi state. On a change from HIRED to KASA it requests both
 * GPS positions and waits in WAIT_FOR_GPS until both position reads return false. It then
 * reverse-geocodes each point, cuts each address to at most 24 characters and sends both in one
 * 50-byte block.
 */
package com.pritavel.mpt5lib;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Locale;

class RideLocationSender {

	boolean active;
	Object lock = new Object();
	ParameterOfDrive.TaxiState lastTaxiState = ParameterOfDrive.TaxiState.UNKNOWN;
	SenderState state = SenderState.STOPPED;
	MPT5 device;
	Context context;

	RideLocationSender(Context context, MPT5 device) {
		super();
		this.context = context;
		this.device = device;
	}

	enum SenderState {
		STOPPED,
		WAIT_FOR_GPS,
		;

		public static SenderState[] copyValues() {
			return values().clone();
		}
	}

	/**
	 * Drops one trailing '.', ',', '-' or space and appends a period, e.g. "Main St," becomes
	 * "Main St." and an empty string becomes ".".
	 */
	String punctuate(String source) {
		if(source.endsWith(".") || source.endsWith(",") || source.endsWith("-") || source.endsWith(" ")) {
			source = source.substring(0, source.length() - 1);
		}
		return source + ".";
	}

	void step() {
		MPT5Records.GpsCoordinate gcStart = new MPT5Records.GpsCoordinate();
		MPT5Records.GpsCoordinate gcEnd = new MPT5Records.GpsCoordinate();
		boolean localActive;
		ParameterOfDrive.TaxiState taxiState;

		synchronized (lock) {
			localActive = active;
			taxiState = device.statusReader.latestState.taxiState;
		}

		if (!localActive) return;

		switch (state) {
			case STOPPED:
				// A finished ride (HIRED -> KASA) starts waiting for the GPS positions
				if (taxiState == ParameterOfDrive.TaxiState.KASA && lastTaxiState == ParameterOfDrive.TaxiState.HIRED) {
					// Returning before lastTaxiState is updated keeps HIRED as the last state, so
					// the next step sees the same transition and retries both requests.
					if (!device.parameterRequester.requestStartRideGps()) return;
					if (!device.parameterRequester.requestEndRideGps()) return;
					setState(SenderState.WAIT_FOR_GPS);
				}
				lastTaxiState = taxiState;
			break;

			case WAIT_FOR_GPS:
				// The end position is read only after the start read has returned false. Addresses
				// are sent only when both flags equal 2, and the sender returns to STOPPED either
				// way.
				if (!device.parameterRequester.sendStartRideGps(gcStart) && !device.parameterRequester.sendEndRideGps(gcEnd)) {
					if (gcStart.flags == 2 && gcEnd.flags == 2) {
						sendAddresses(gcStart, gcEnd);
					}
					setState(SenderState.STOPPED);
				}
			break;
		}
	}

	void setState(SenderState newState) {
		synchronized (state) {
			state = newState;
		}
	}

	void sendAddresses(MPT5Records.GpsCoordinate start, MPT5Records.GpsCoordinate end) {
		byte[] bStart = new byte[30];
		byte[] bEnd = new byte[30];
		byte[] addresses = new byte[50];

		// encodeAddress returns true on failure, so a failed lookup for either point sends
		// nothing.
		if (encodeAddress(start.getLatitude(), start.getLongitude(), bStart)) return;
		if (encodeAddress(end.getLatitude(), end.getLongitude(), bEnd)) return;

		// 25 bytes for the start address followed by 25 bytes for the end address
		for (int i = 0; i < 25; i++) addresses[i] = bStart[i];
		for (int i = 25; i < 50; i++) addresses[i] = bEnd[i - 25];
		MessageDispatcher.sendRideText(addresses, device);
	}

	/**
	 * Tries the lookup up to three times. Returns true if all attempts fail, if no address comes
	 * back or if neither place name is found; otherwise it writes the Windows-1250 bytes into
	 * result and returns false.
	 */
	boolean encodeAddress(double latitude, double longitude, byte[] result) {
		Geocoder gc = new Geocoder(context, Locale.getDefault());
		List<Address> knownAddresses;
		byte[] bytes = new byte[30];
		try {
			knownAddresses = gc.getFromLocation(latitude, longitude, 1);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				knownAddresses = gc.getFromLocation(latitude, longitude, 1);
			} catch (IOException e1) {
				e1.printStackTrace();
				try {
					knownAddresses = gc.getFromLocation(latitude, longitude, 1);
				} catch (IOException e2) {
					e2.printStackTrace();
					return true;
				}
			}
		}
		if (knownAddresses == null || knownAddresses.size() == 0) {
			return true;
		}
		try {
			String location;
			if (device.deviceModel == MPT5.DeviceModel.CZ)
				location = knownAddresses.get(0).getSubAdminArea();
			else
				location = knownAddresses.get(0).getLocality();
			String street = knownAddresses.get(0).getThoroughfare();
			if (location == null && street == null) return true;
			if (location == null) location = "";
			if (street == null) street = "";

			// Text over 23 characters is cut to fit 24 including the comma: e.g. an 11-character
			// street and a 20-character town keep 11 town characters plus a period, giving 11 + 1
			// + 12 = 24.
			if (street.length() + location.length() > 23) {
				if (street.length() <= 15){
					location = punctuate(location.substring(0, 22 - street.length()));
					if (!street.isEmpty()) {
						location = street + "," + location;
					}
				} else {
					// A long street is cut to 14 characters plus a period, and the town is
					// shortened only if the joined text would reach 25 characters.
					street = punctuate(street.substring(0, 14));
					if (street.length() + 1 + location.length() >= 25)
						location = punctuate(location.substring(0, 22 - street.length()));
					location = street + "," + location;
				}
			} else if (!street.isEmpty()){
				location = street + "," + location;
			}
			if (location.length() > 24){
				location = location.substring(0,24);
			}
			if (location != null)
				bytes = location.getBytes("Windows-1250");
			for (int i = 0; i < result.length && i < bytes.length; i++) {
				result[i] = bytes[i];
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return false;
	}
}
