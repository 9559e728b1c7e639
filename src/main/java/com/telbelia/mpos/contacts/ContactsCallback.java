/*
 * Services the hosting activity gives the contacts fragment and views: model listeners, email,
 * dialling and the profile picker.
 */
package com.telbelia.mpos.contacts;

interface ContactsCallback {
    void addListener(ContactsModel.ModelListener listener);

    void sendEmail(String emailAddress);

    void removeListener(ContactsModel.ModelListener listener);

    void dialNumber(String number);

    void showContactPicker();
}
