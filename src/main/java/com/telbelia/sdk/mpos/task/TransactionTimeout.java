package com.telbelia.sdk.mpos.task;

import com.telbelia.sdk.mpos.util.Log2;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Transaction timeout manager. This class holds all timeouts available on the
 * payment SDK and adjust transaction timeout when a new action has been triggered by the host
 * or terminal
 */
public class TransactionTimeout {

	private static final String logTag = Log2.tagOf(TransactionTimeout.class);
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);

	private int acceptRequestTimeout = 15;
	private int terminalInfoTimeout = 20;
	private int nextMessageTimeout = 180;
	private int cardConfirmationTimeout = 35;
	private int signatureConfirmationTimeout = 615;
	private int connectionTimeout = 5;

	private final Calendar deadline;
	private TransactionTimeoutType timeoutType;

	public TransactionTimeout() {
		deadline = Calendar.getInstance();
		timeoutType = TransactionTimeoutType.UNKNOWN;
	}

	private static String formatTime(Date date) {
		return timeFormat.format(date);
	}

	/**
	 * Specify action timeouts
	 */
	public enum TransactionTimeoutType {
		ACCEPT_REQUEST_TIMEOUT,
		TERMINAL_INFO_TIMEOUT,
		NEXT_MESSAGE_TIMEOUT,
		CARD_CONFIRMATION_TIMEOUT,
		SIGNATURE_CONFIRMATION_TIMEOUT,
		CONNECTION_TIMEOUT,
		UNKNOWN
	}

	/**
	 * Set transaction timeout to the current time plus given seconds
	 *
	 * @param timeoutInSeconds value to be added
	 */
	private void extendDeadline(int timeoutInSeconds) {
		deadline.setTimeInMillis(System.currentTimeMillis());
		deadline.add(Calendar.SECOND, timeoutInSeconds);
	}

	private boolean validateTimeout(Integer value) {
		if (value == null)
			return false;

		if (value <= 0)
			throw new IllegalArgumentException("Value must be > 0. value(" + value + ")");

		return true;
	}

	public TransactionTimeoutType getTimeoutType() {
		return timeoutType;
	}

	/**
	 * Set timeout to response for accept request in seconds. By default it is set to 15 seconds
	 *
	 * @param acceptRequestTimeout timeout value in seconds
	 */
	public void setAcceptRequestTimeout(Integer acceptRequestTimeout) {
		this.acceptRequestTimeout = validateTimeout(acceptRequestTimeout) ? acceptRequestTimeout : 15;
	}

	/**
	 * Set initial transaction timeout
	 */
	public void onTransactionStart() {
		timeoutType = TransactionTimeoutType.ACCEPT_REQUEST_TIMEOUT;
		extendDeadline(acceptRequestTimeout);
		Log2.debug(logTag, "On transaction start. " + this);
	}

	/**
	 * Set timeout to response for terminal info request in seconds. By default it is set to 20 seconds
	 *
	 * @param terminalInfoTimeout timeout value in seconds
	 */
	public void setTerminalInfoTimeout(Integer terminalInfoTimeout) {
		this.terminalInfoTimeout = validateTimeout(terminalInfoTimeout) ? terminalInfoTimeout : 20;
	}

	/**
	 * Set timeout for next message in seconds. By default it is set to 180 seconds
	 *
	 * @param nextMessageTimeout timeout value in seconds
	 */
	public void setNextMessageTimeout(Integer nextMessageTimeout) {
		this.nextMessageTimeout = validateTimeout(nextMessageTimeout) ? nextMessageTimeout : 180;
	}

	/**
	 * Check whether the actual timeout is expired
	 *
	 * @return true if expired
	 */
	public boolean isExpired() {
		return System.currentTimeMillis() > deadline.getTimeInMillis();
	}

	/**
	 * Extend timeout when action card confirmation has been requested
	 */
	public void onCardConfirmation() {
		timeoutType = TransactionTimeoutType.CARD_CONFIRMATION_TIMEOUT;
		extendDeadline(cardConfirmationTimeout);
		Log2.debug(logTag, "On Card confirmation. " + this);
	}

	/**
	 * Set timeout for card confirmation in second. By default it is set to 35 seconds
	 *
	 * @param cardConfirmationTimeout timeout value in seconds
	 */
	public void setCardConfirmationTimeout(Integer cardConfirmationTimeout) {
		this.cardConfirmationTimeout = validateTimeout(cardConfirmationTimeout) ? cardConfirmationTimeout : 35;
	}

	/**
	 * Extend timeout when action signature confirmation has been requested
	 */
	public void onSignatureConfirmation() {
		timeoutType = TransactionTimeoutType.SIGNATURE_CONFIRMATION_TIMEOUT;
		extendDeadline(signatureConfirmationTimeout);
		Log2.debug(logTag, "On Signature confirmation. " + this);
	}

	/**
	 * Set timeout for signature confirmation in second. By default it is set to 615 seconds
	 *
	 * @param signatureConfirmationTimeout timeout value in seconds
	 */
	public void setSignatureConfirmationTimeout(Integer signatureConfirmationTimeout) {
		this.signatureConfirmationTimeout = validateTimeout(signatureConfirmationTimeout) ? signatureConfirmationTimeout : 615;
	}

	/**
	 * Extend timeout when action connect has been requested
	 */
	public void onConnection() {
		timeoutType = TransactionTimeoutType.CONNECTION_TIMEOUT;
		extendDeadline(connectionTimeout);
		Log2.debug(logTag, "On connection. " + this);
	}

	/**
	 * Set timeout for connection to external device. By default it is set to 5 seconds
	 *
	 * @param connectionTimeout timeout value in seconds
	 */
	public void setConnectionTimeout(Integer connectionTimeout) {
		this.connectionTimeout = validateTimeout(connectionTimeout) ? connectionTimeout : 5;
	}

	/**
	 * Extend timeout when new message has been received
	 */
	public void onReceivedMessage() {
		timeoutType = TransactionTimeoutType.NEXT_MESSAGE_TIMEOUT;
		extendDeadline(nextMessageTimeout);
		Log2.debug(logTag, "On received message. " + this);
	}

	/**
	 * Extend timeout when terminal info has been received
	 */
	public void onTerminalInfoReceived() {
		timeoutType = TransactionTimeoutType.TERMINAL_INFO_TIMEOUT;
		extendDeadline(terminalInfoTimeout);
		Log2.debug(logTag, "On terminal info received message. " + this);
	}

	@Override
	public String toString() {
		return "TransactionTimeout set to " + (deadline.getTimeInMillis() - System.currentTimeMillis()) / 1000 + "s. Transaction will timed out at " + formatTime(deadline.getTime());
	}
}
