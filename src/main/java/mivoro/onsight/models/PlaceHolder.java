/*
 * Bundles a generated id and a question option with either a product or a row. The constructor
 * used decides which one is set, and the other stays null.
 */
package mivoro.onsight.models;

public class PlaceHolder {
    public int generatedId;
    public SubscriberFormQuestionOption questionOption;
    public Product product;
    public SubscriberFormQuestionRow row;

    public PlaceHolder(int generatedId, SubscriberFormQuestionOption questionOption, Product product) {
        this.generatedId = generatedId;
        this.questionOption = questionOption;
        this.product = product;
    }

    /**
     * Leaves both product and row null.
     */
    public PlaceHolder(int generatedId, SubscriberFormQuestionOption questionOption) {
        this.generatedId = generatedId;
        this.questionOption = questionOption;
    }

    public PlaceHolder(int generatedId, SubscriberFormQuestionOption questionOption, SubscriberFormQuestionRow row) {
        this.generatedId = generatedId;
        this.questionOption = questionOption;
        this.row = row;
    }
}
