// Stand-in for the SMS billing service: the channel of one purchase.
/**
 * Where and what to send for one purchase, and how many messages it takes.
 */
class SmsInfo {
    String address;
    String content;
    String notice;
    String freeAddress;
    String freeContent;
    int pricePerMessage;
    int messageCount;
}
