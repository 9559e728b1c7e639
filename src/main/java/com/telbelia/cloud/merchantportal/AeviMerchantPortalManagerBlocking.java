/*
 * Synchronous counterpart of AeviMerchantPortalManager: each method returns the parsed result or
 * throws instead of calling back. IOException covers transport problems, and
 * AeviCloudCommunicationException covers a non-successful HTTP response.
 * AeviFailedResponseException covers a reply whose response header reports failure with a list of
 * error messages. login and getAvailableConfigurationNames have no blocking form here.
 */
package com.telbelia.cloud.merchantportal;

import java.io.IOException;

public interface AeviMerchantPortalManagerBlocking extends AeviMerchantPortalManager {

    /**
     * The two identity calls declare only IOException and AeviCloudCommunicationException; they
     * can't raise AeviFailedResponseException.
     */
    IdmEmptyResponse authorize(String email, String password, boolean rememberMe) throws IOException, AeviCloudCommunicationException;
    IdmEmptyResponse renewTokens() throws IOException, AeviCloudCommunicationException;
    /**
     * Portal calls declare all three exceptions, so a caller must handle transport failures, HTTP
     * failures and failure headers separately.
     */
    AccountsResponse getAccounts(String userId) throws IOException, AeviCloudCommunicationException, AeviFailedResponseException;
    BranchesResponse selectAccount(String userId, String accountId) throws IOException, AeviCloudCommunicationException, AeviFailedResponseException;
    BranchesResponse getBranches(String accountId) throws IOException, AeviCloudCommunicationException, AeviFailedResponseException;
    ConfigurationNames getConfigurations(String branchId, String hardwareId) throws IOException, AeviCloudCommunicationException, AeviFailedResponseException;
    Configuration getConfiguration(String configurationName) throws IOException, AeviCloudCommunicationException, AeviFailedResponseException;
    /**
     * Operations that only write something return EmptyResponse, so success is signalled by
     * returning without an exception.
     */
    EmptyResponse saveConfiguration(Configuration configuration) throws IOException, AeviCloudCommunicationException, AeviFailedResponseException;
    ConfigurationStateResponse checkConfiguration(String branchId, String hardwareId) throws IOException, AeviCloudCommunicationException, AeviFailedResponseException;
    EmptyResponse save(Event event) throws IOException, AeviCloudCommunicationException, AeviFailedResponseException;
    EventResponse getEvent(String eventId) throws IOException, AeviCloudCommunicationException, AeviFailedResponseException;
    EventsResponse getEvents(Filtering filtering, Pagination pagination, Sorting sorting) throws IOException, AeviCloudCommunicationException, AeviFailedResponseException;
    TerminalsResponse getTerminals(String accountId, String branchId) throws IOException, AeviCloudCommunicationException, AeviFailedResponseException;
    ReceiptResponse getCustomerReceipt(String receiptId) throws IOException, AeviCloudCommunicationException, AeviFailedResponseException;
    ReceiptResponse getMerchantReceipt(String receiptId) throws IOException, AeviCloudCommunicationException, AeviFailedResponseException;
    ReceiptResponse getSaleReceipt(String receiptId) throws IOException, AeviCloudCommunicationException, AeviFailedResponseException;
    /**
     * Saving an image yields its ImageId, and getImage takes the id string back to fetch the
     * ImageData.
     */
    ImageId saveImage(ImageData imageData) throws IOException, AeviCloudCommunicationException, AeviFailedResponseException;
    ImageData getImage(String id) throws IOException, AeviCloudCommunicationException, AeviFailedResponseException;
    EmptyResponse releaseLicence() throws IOException, AeviCloudCommunicationException, AeviFailedResponseException;

}
