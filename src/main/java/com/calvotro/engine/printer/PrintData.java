/*
 * Holds the data for one print-queue payload and converts it to and from JSON with the shared Json
 * mapper. Plain fields are written as usual, but type and messageId are excluded, so they do not
 * survive a toJson and fromJson round trip. SDK objects such as Order and Payment are written by
 * JSONifiableSerializer, which embeds each one's own JSON object. Per-type deserializers read that
 * nested object back as a tree and rebuild the SDK object from its string form.
 */
package com.calvotro.engine.printer;

import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.Json;
import com.calvotro.sdk.v3.order.Order;
import com.calvotro.sdk.v3.pay.PaymentRequest;
import com.calvotro.sdk.v3.payments.Batch;
import com.calvotro.sdk.v3.payments.Credit;
import com.calvotro.sdk.v3.payments.GiftCardResponse;
import com.calvotro.sdk.v3.payments.Payment;
import com.calvotro.sdk.v3.payments.TokenRequest;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents data to be stored in the payload column of a row in the print
 * queue.
 */
public class PrintData {
    private static final String TAG = PrintData.class.getSimpleName();

    /**
     * Excluded from the JSON payload; PrintQueueHandler stores it in its own column instead, and a
     * PrintData rebuilt by fromJson has type 0.
     */
    @JsonIgnore
    public int type;

    public String binName;
    public String orderId;
    public String paymentId;
    public String creditId;

    /**
     * Also excluded from JSON, so it is 0 after fromJson and is only available on the instance
     * that was queued.
     */
    @JsonIgnore
    public int messageId;

    public String reason;
    public List<String> stringList;
    public ArrayList<String> itemIds;
    public ArrayList<String> imageUrls;

    /**
     * The serializer and deserializer work as a pair: the serializer emits the SDK object's own
     * JSON, and OrderDeserializer rebuilds the Order from that text.
     */
    @JsonSerialize(using = JSONifiableSerializer.class)
    @JsonDeserialize(using = OrderDeserializer.class)
    public Order order;

    @JsonSerialize(using = JSONifiableSerializer.class)
    @JsonDeserialize(using = PaymentRequestDeserializer.class)
    public PaymentRequest payment;

    @JsonSerialize(using = JSONifiableSerializer.class)
    @JsonDeserialize(using = PaymentDeserializer.class)
    public Payment paymentResponse;

    @JsonSerialize(using = JSONifiableSerializer.class)
    @JsonDeserialize(using = GiftCardDeserializer.class)
    public GiftCardResponse giftCard;

    @JsonSerialize(using = JSONifiableSerializer.class)
    @JsonDeserialize(using = CreditDeserializer.class)
    public Credit credit;

    @JsonSerialize(using = JSONifiableSerializer.class)
    @JsonDeserialize(using = BatchDeserializer.class)
    public Batch batch;

    @JsonSerialize(using = JSONifiableSerializer.class)
    @JsonDeserialize(using = TokenRequestDeserializer.class)
    public TokenRequest tokenRequest;

    public List<String> footerUris;

    /**
     * On a Jackson failure this prints the stack trace and returns null, so callers receive a null
     * payload instead of an exception.
     */
    public String toJson() {
        try {
            return Json.mapper.writeValueAsString(this);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Encodes the string with the platform default charset before reading; a null json throws
     * NullPointerException at getBytes.
     */
    public static PrintData fromJson(String json) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(json.getBytes());
        return Json.read(bais, PrintData.class);
    }

    /**
     * Each deserializer reads the current value as a tree, expecting a JSON object, and passes its
     * text to the SDK type's String constructor; the class is typed on JSONifiable while the
     * return type narrows to the concrete class.
     */
    private static class BatchDeserializer extends JsonDeserializer<JSONifiable> {
        @Override
        public Batch deserialize(JsonParser parser, DeserializationContext deserializationContext)
                throws IOException {
            ObjectNode root = parser.getCodec().readTree(parser);
            return new Batch(root.toString());
        }
    }

    private static class CreditDeserializer extends JsonDeserializer<JSONifiable> {
        @Override
        public Credit deserialize(JsonParser parser, DeserializationContext deserializationContext)
                throws IOException {
            ObjectNode root = parser.getCodec().readTree(parser);
            return new Credit(root.toString());
        }
    }

    private static class TokenRequestDeserializer extends JsonDeserializer<JSONifiable> {
        @Override
        public TokenRequest deserialize(JsonParser parser, DeserializationContext deserializationContext)
                throws IOException {
            ObjectNode root = parser.getCodec().readTree(parser);
            return new TokenRequest(root.toString());
        }
    }

    private static class PaymentDeserializer extends JsonDeserializer<JSONifiable> {
        @Override
        public Payment deserialize(JsonParser parser, DeserializationContext deserializationContext)
                throws IOException {
            ObjectNode root = parser.getCodec().readTree(parser);
            return new Payment(root.toString());
        }
    }

    private static class GiftCardDeserializer extends JsonDeserializer<JSONifiable> {

        @Override
        public GiftCardResponse deserialize(JsonParser parser, DeserializationContext deserializationContext) throws IOException,
                JsonProcessingException {
            ObjectNode root = parser.getCodec().readTree(parser);
            return new GiftCardResponse(root.toString());
        }
    }

    private static class OrderDeserializer extends JsonDeserializer<JSONifiable> {
        @Override
        public Order deserialize(JsonParser parser, DeserializationContext deserializationContext)
                throws IOException {
            ObjectNode root = parser.getCodec().readTree(parser);
            return new Order(root.toString());
        }

    }

    private static class PaymentRequestDeserializer extends JsonDeserializer<JSONifiable> {
        @Override
        public PaymentRequest deserialize(JsonParser parser, DeserializationContext deserializationContext)
                throws IOException {
            ObjectNode root = parser.getCodec().readTree(parser);
            return new PaymentRequest(root.toString());
        }
    }

    /**
     * Writes the braces itself and inserts the object's inner text raw, so the nested JSON is
     * embedded as is. Example: getJSONObject() giving {"id":"A1"} writes {, then "id":"A1", then
     * }; an empty {} writes just {}.
     */
    private static class JSONifiableSerializer extends JsonSerializer<JSONifiable> {
        @Override
        public void serialize(
                JSONifiable value, JsonGenerator jsonGenerator, SerializerProvider serializerProvider)
                throws IOException {
            if (value != null) {
                jsonGenerator.writeStartObject();
                String string = value.getJSONObject().toString();
                // do not include the leading and trailing brackets as the content is already
                // an object
                jsonGenerator.writeRaw(string.substring(1, string.length() - 1));
                jsonGenerator.writeEndObject();
            } else {
                jsonGenerator.writeNull();
            }
        }
    }
}
