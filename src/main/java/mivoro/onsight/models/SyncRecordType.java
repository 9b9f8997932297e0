/*
 * Kinds of sync record, each with an explicit integer code returned by getValue, so reordering the
 * constants doesn't change the codes; form responses queue photo uploads with FormPhotoResponse,
 * code 8.
 */
package mivoro.onsight.models;

public enum SyncRecordType {
    SubscriberAccount(0),
    Contact(1),
    Document(2),
    DocumentLine(3),
    Signature(4),
    DeviceEvent(5),
    FormResponse(6),
    FormQuestionResponse(7),
    FormPhotoResponse(8),
    ScheduledActivityInstance(9),
    CustomerCheckIn(10),
    SubscriberAccountPhoto(11);

    private SyncRecordType(int value) {
        this.value = value;
    }

    private int value;

    public int getValue() {
        return value;
    }

}
