/*
 * Stand-in for the app's web API (its backend, which can't be had), written for the tests
 * and the run harness. This part is the in-memory store behind it: the records of every entity the
 * app downloads or uploads, seeded from stubs/server/seed.json, and the files the app uploads.
 */
package mivoro.onsight.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Records are Gson objects keyed by entity name (the names of AppConfiguration.EntitiesToSynchronize,
 * plus CustomerCheckIn and DeviceEvent). Every method locks the store; callers get copies.
 */
final class StandInStore {

    static final DateTimeFormatter RECORD_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    /**
     * The keys each model's syncFromJson reads, so that every stored record can be read back by
     * the app (org.json throws on a missing key). No suffix: string, default "". I/L: number 0,
     * D: number 0.0, B: false.
     */
    private static final Map<String, String> TEMPLATES = new LinkedHashMap<>();

    static {
        TEMPLATES.put("Menu", "objectId:I isDefault:B name url icon parentId:L createdAt modifiedAt");
        TEMPLATES.put("TaxType", "objectId:I subscriberId:I name chargeType status value capValue taxTypeId:L createdAt modifiedAt");
        TEMPLATES.put("Subscriber", "objectId:I name status createdAt modifiedAt telephone userLimit:I billingContact billingEmail"
                + " billingAddress1 billingAddress2 billingCity billingCountry billingPostalCode billingState appFontColor appTintColor"
                + " currencyCode showPriceWithTaxes emailOrdersTo accessibleModuleIds canCreateCustomers androidVersionCode"
                + " androidApkDownloadUrl showAllPriceAvailblePerProduct numberOfOrdersToDownload:I hidePricesOnDevice"
                + " accessibleFeatures availablePaymentTypes currentBillingPackage:I maxCheckInDistance:I chargesTaxes:B"
                + " taxCalcOption customersTaxable:B earlyAdopter:B useNameAsPhotoCaption:B showDiscountedCatalog:B");
        TEMPLATES.put("User", "objectId:I firstName lastName status email mobile telephone accessType:I subscriberId:L createdAt"
                + " modifiedAt accessibleModuleIds customerId:L defaultLanguage maxDiscPerc:D minMarginPerc:D approvalCode"
                + " showPrices:B showMargin:B showMarkup:B showDisc:B");
        TEMPLATES.put("ProductCategory", "objectId:I name blurb primaryImage parentCategoryId:I imageLocation status subscriberId:I"
                + " createdAt modifiedAt type");
        TEMPLATES.put("Icon", "objectId:I desc imageLocation primaryImage status createdAt modifiedAt subscriberId:I");
        TEMPLATES.put("Product", "objectId:I name sku productCode desc blurb primaryImage productCategoryId:L imageLocation status"
                + " subscriberId:I modifiedAt createdAt price costPrice barcode applicableTaxIds applicableIconIds position:I"
                + " parentProductId:I isMasterProduct:B featured:B type maxAllowedQuantity:D minAllowedQuantity:D"
                + " autoAddDocument:B transactionType isTaxable:B minSellPrice:D feeType feeChargeType notePrompt:B"
                + " noteRequired:B secondaryCategoryIds");
        TEMPLATES.put("ProductImage", "objectId:I productId:I source imageLocation caption status createdAt modifiedAt subscriberId:I");
        TEMPLATES.put("ProductAccountGroup", "objectId:I productId:L groupId:L available:B price discountPercentage:D status"
                + " modifiedAt createdAt subscriberId:I");
        TEMPLATES.put("ProductTimedSetting", "objectId:L subscriberId:L productId:L name value modifiedAt createdAt");
        TEMPLATES.put("ProductCustomField", "objectId:I name modifiedAt createdAt subscriberId:I value toBeDeleted:B productId:I");
        TEMPLATES.put("ProductAssociation", "objectId:L subscriberId:L productId:L relatedProductId:L type quantity:I");
        TEMPLATES.put("Account", "objectId:I name uniqueId status modifiedAt createdAt subscriberId:I parentAccountId:I"
                + " allocatedToId groupId email billingAddress1 billingAddress2 billingCity billingCountry billingPostalCode"
                + " billingState shippingAddress1 shippingAddress2 shippingCity shippingCountry shippingPostalCode shippingState"
                + " mobile telephone comment industryCode website taxNumber gpsCoords applyDiscountPercentage:B"
                + " discountPercentage:D allowUserOverrideDiscountPercentage:B maxAllowableDiscountPercentage:D isTaxable:B"
                + " applicableTaxIds imageLocation primaryImage billingEmail");
        TEMPLATES.put("AccountGroup", "objectId:I name status modifiedAt createdAt subscriberId:I");
        TEMPLATES.put("AccountCustomField", "objectId:I name modifiedAt createdAt subscriberId:I value toBeDeleted:B accountId:I");
        TEMPLATES.put("Contact", "objectId:I name surname status contactType assistantName assistantPhone comment department"
                + " email dateOfBirth jobTitle mailingAddress1 mailingAddress2 mailingCity mailingCountry mailingPostalCode"
                + " mailingState mobile secondaryEmail telephone modifiedAt createdAt uniqueId accountUniqueId isPrimary:B"
                + " subscriberId:L accountId:L reportsToId:I");
        TEMPLATES.put("DeletedEntity", "objectId:I subscriberId:I entityType entityId:L createdAt modifiedAt");
        TEMPLATES.put("Document", "objectId:L uniqueId modifiedAt createdAt type status documentStatus paymentMethod referenceNo"
                + " year:I month:I day:I accountId:L contactId:L accountRefNo notes requiredAt deliveredAt documentId:L complete"
                + " printed paid emailed discountPercentage:D discountValue:D signatureLocation signatureFile subscriberId:L"
                + " createdById:L accountUniqueId contactUniqueId customerTaxable:B subTotal:D feeTotal:D taxableTotal:D"
                + " totalTaxes:D total:D discountedSellingPrice:D");
        TEMPLATES.put("DocumentLine", "objectId:L modifiedAt createdAt quantity:D invoicedQuantity:D position:I unitCost:D"
                + " lineItemUnitCost:D discountPercentage:D discountUnitCost:D lineTotal:D totalTax:D desc notes productId:L"
                + " documentId:L subscriberId:L lineTaxable:B");
        TEMPLATES.put("Brochure", "objectId:I subscriberId:L name status desc imageLocation coverImage createdAt modifiedAt");
        TEMPLATES.put("BrochurePage", "objectId:I subscriberId:L brochureId:L name status desc pageNumber:I imageLocation pageImage"
                + " createdAt modifiedAt");
        TEMPLATES.put("BrochurePageHotSpot", "objectId:I subscriberId:L brochurePageId:L productId:L status productCode topLeftX"
                + " topLeftY bottomRightX bottomRightY createdAt modifiedAt");
        TEMPLATES.put("Form", "objectId:I name status requiresCustomer:B forceGpsTracking:B modifiedAt createdAt subscriberId:I");
        TEMPLATES.put("FormScreen", "objectId:I name status formId:I position:I modifiedAt createdAt subscriberId:I");
        TEMPLATES.put("FormQuestion", "objectId:I formScreenId:I status required:B inactiveProductsIncluded:B questionType"
                + " lowestCategoryId:I position:I questionText rows modifiedAt createdAt subscriberId:I");
        TEMPLATES.put("FormQuestionRow", "objectId:I formQuestionId:I status name position:I modifiedAt createdAt subscriberId:I");
        TEMPLATES.put("FormQuestionOption", "objectId:I formQuestionId:L position:I questionOptionType name value choices"
                + " modifiedAt createdAt subscriberId:I");
        TEMPLATES.put("FormQuestionOptionChoice", "objectId:I formQuestionOptionId:L position:I name status modifiedAt createdAt"
                + " subscriberId:I");
        TEMPLATES.put("FormResponse", "objectId:I uniqueId location subscriberId:I accountId:I contactId:I formId:I createdBy:L"
                + " scheduledActivityInstanceKey modifiedAt createdAt");
        TEMPLATES.put("FormQuestionResponse", "objectId:I uniqueId status optionValue optionData subscriberId:L productId:L"
                + " formResponseId:L formQuestionId:L formQuestionOptionId:L rowId:L modifiedAt createdAt");
        TEMPLATES.put("ScheduledActivity", "objectId:I name status allCustomers:B forceGpsTracking:B startAt endAt startTime endTime"
                + " frequency:I daysOfWeek:I weeklyInterval:I monthlyInterval:I occurences:I completionRules:I alertUser:I"
                + " customers customerGroups subscriberId:I modifiedAt createdAt");
        TEMPLATES.put("ScheduledActivityForm", "objectId:I status scheduledActivityId:L formId:L position:I modifiedAt createdAt"
                + " subscriberId:I");
        TEMPLATES.put("ScheduledActivityInstance", "objectId:I uniqueId instanceKey scheduledActivityId:L name status userId:L"
                + " accountId:L dueDate startTime endTime startedAt completedAt completedLocation complete:B subscriberId:I"
                + " modifiedAt createdAt");
        TEMPLATES.put("CustomerCheckIn", "objectId:L uniqueId userId:L accountId:L accountUniqueId subscriberId:L checkInLocation"
                + " checkOutLocation deviceCreatedAt deviceCheckOutAt modifiedAt createdAt");
        TEMPLATES.put("DeviceEvent", "objectId:L");
    }

    /** Names as the API paths and the app's model classes spell them, mapped to the store's names. */
    private static final Map<String, String> ALIASES = new HashMap<>();

    static {
        for (String name : TEMPLATES.keySet()) {
            ALIASES.put(name.toLowerCase(), name);
        }
        ALIASES.put("subscriberaccount", "Account");
        ALIASES.put("subscriberaccountgroup", "AccountGroup");
        ALIASES.put("subscriberaccountcustomfield", "AccountCustomField");
    }

    private final Map<String, List<JsonObject>> records = new LinkedHashMap<>();
    private final Map<String, String> credentials = new HashMap<>();
    private final Map<String, byte[]> filesByPath = new HashMap<>();
    private final Map<String, byte[]> filesByName = new HashMap<>();
    private final Path seedFilesDir;
    private long nextObjectId = 100000;
    private LocalDateTime lastStamp = LocalDateTime.of(2000, 1, 1, 0, 0);
    private boolean downloadSinceLastStamp;

    /**
     * Reads the seed and replaces "{base}" in every string with the server's base URL, which is
     * only known once the server is bound.
     */
    StandInStore(Path seedFile, String baseUrl) throws IOException {
        this.seedFilesDir = seedFile.toAbsolutePath().getParent().resolve("files");
        for (String name : TEMPLATES.keySet()) {
            records.put(name, new ArrayList<JsonObject>());
        }

        String text = new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8).replace("{base}", baseUrl);
        JsonObject seed = JsonParser.parseString(text).getAsJsonObject();

        for (Map.Entry<String, JsonElement> c : seed.getAsJsonObject("credentials").entrySet()) {
            credentials.put(c.getKey().toLowerCase(), c.getValue().getAsString());
        }

        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("records").entrySet()) {
            String entity = entityName(e.getKey());
            for (JsonElement r : e.getValue().getAsJsonArray()) {
                JsonObject record = r.getAsJsonObject();
                List<String> missing = fillDefaults(entity, record);
                if (!missing.isEmpty()) {
                    System.err.println("stand-in seed: " + entity + " " + record.get("objectId") + " lacks " + missing);
                }
                records.get(entity).add(record);
                long id = longOf(record, "objectId");
                if (id >= nextObjectId) {
                    nextObjectId = id + 1;
                }
                LocalDateTime modified = parseRecordDate(stringOf(record, "modifiedAt"));
                if (modified != null && modified.isAfter(lastStamp)) {
                    lastStamp = modified;
                }
            }
        }
    }

    // region names, templates, values

    /** The store's entity name for an entity name or API path (case-insensitive). */
    static String entityName(String nameOrPath) {
        String name = ALIASES.get(nameOrPath.toLowerCase());
        if (name == null) {
            throw new IllegalArgumentException("Unknown entity " + nameOrPath);
        }
        return name;
    }

    static boolean isEntity(String nameOrPath) {
        return ALIASES.containsKey(nameOrPath.toLowerCase());
    }

    /** Adds every key the app reads that the record lacks; JSON nulls become "" (org.json reads null as "null"). */
    static List<String> fillDefaults(String entity, JsonObject record) {
        List<String> missing = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : new ArrayList<>(record.entrySet())) {
            if (e.getValue() == null || e.getValue().isJsonNull()) {
                record.addProperty(e.getKey(), "");
            }
        }
        for (String spec : TEMPLATES.get(entity).split(" ")) {
            String[] parts = spec.split(":");
            if (record.has(parts[0])) {
                continue;
            }
            missing.add(parts[0]);
            String type = parts.length > 1 ? parts[1] : "S";
            switch (type) {
                case "I":
                case "L":
                    record.addProperty(parts[0], 0);
                    break;
                case "D":
                    record.addProperty(parts[0], 0.0);
                    break;
                case "B":
                    record.addProperty(parts[0], false);
                    break;
                default:
                    record.addProperty(parts[0], "");
            }
        }
        return missing;
    }

    static String stringOf(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? "" : e.getAsString();
    }

    static long longOf(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull() || !e.isJsonPrimitive()) {
            return 0;
        }
        try {
            return e.getAsJsonPrimitive().isNumber() ? e.getAsNumber().longValue() : (long) Double.parseDouble(e.getAsString().trim());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /** "yyyy-MM-dd'T'HH:mm:ss" (or with a space, fraction or zone after it), or a date alone; else null. */
    static LocalDateTime parseRecordDate(String value) {
        if (value == null) {
            return null;
        }
        String v = value.trim();
        try {
            if (v.matches("\\d{4}-\\d{2}-\\d{2}[T ]\\d{2}:\\d{2}:\\d{2}.*")) {
                return LocalDateTime.parse(v.substring(0, 10) + "T" + v.substring(11, 19), RECORD_FORMAT);
            }
            if (v.matches("\\d{4}-\\d{2}-\\d{2}")) {
                return LocalDateTime.parse(v + "T00:00:00", RECORD_FORMAT);
            }
        } catch (RuntimeException ex) {
            return null;
        }
        return null;
    }

    /**
     * Dates the app sends (joda ISO text with millis and offset, or record text) in the record
     * format, as the device wrote them; anything else unchanged.
     */
    static String normalizeDate(String value) {
        LocalDateTime d = parseRecordDate(value);
        return d == null || value.trim().length() == 10 ? value : d.format(RECORD_FORMAT);
    }

    /**
     * The modification stamp for one write: now (UTC, whole seconds), never earlier than an earlier
     * stamp, and later than every stamp a download may have returned. The app asks for
     * modifiedAfter = its newest modifiedAt + 1 s, so a write in the second of a download must be
     * stamped a second later to be seen by the next download.
     */
    synchronized String stamp() {
        LocalDateTime now = LocalDateTime.ofInstant(Instant.now(), ZoneOffset.UTC).withNano(0);
        if (now.isAfter(lastStamp)) {
            lastStamp = now;
        } else if (downloadSinceLastStamp) {
            lastStamp = lastStamp.plusSeconds(1);
        }
        downloadSinceLastStamp = false;
        return lastStamp.format(RECORD_FORMAT);
    }

    /** Called for every entity page served. */
    synchronized void downloaded() {
        downloadSinceLastStamp = true;
    }

    synchronized long newObjectId() {
        return nextObjectId++;
    }

    // endregion

    // region records

    synchronized String password(String email) {
        return email == null ? null : credentials.get(email.toLowerCase());
    }

    /** Copies of the records of an entity, in store order. */
    synchronized List<JsonObject> records(String entity) {
        List<JsonObject> copy = new ArrayList<>();
        for (JsonObject r : records.get(entityName(entity))) {
            copy.add(r.deepCopy());
        }
        return copy;
    }

    synchronized JsonObject find(String entity, long objectId) {
        JsonObject r = live(entityName(entity), objectId);
        return r == null ? null : r.deepCopy();
    }

    synchronized JsonObject findByUniqueId(String entity, String uniqueId) {
        JsonObject r = liveByUniqueId(entityName(entity), uniqueId);
        return r == null ? null : r.deepCopy();
    }

    private JsonObject live(String entity, long objectId) {
        if (objectId <= 0) {
            return null;
        }
        for (JsonObject r : records.get(entity)) {
            if (longOf(r, "objectId") == objectId) {
                return r;
            }
        }
        return null;
    }

    private JsonObject liveByUniqueId(String entity, String uniqueId) {
        if (uniqueId == null || uniqueId.isEmpty()) {
            return null;
        }
        for (JsonObject r : records.get(entity)) {
            if (uniqueId.equals(stringOf(r, "uniqueId"))) {
                return r;
            }
        }
        return null;
    }

    /**
     * Upsert, the record found by uniqueId first (the app's key for records it creates), then by
     * objectId > 0. The given keys replace the stored ones, a new record gets an objectId and the
     * template's defaults, and both get modifiedAt = stamp (createdAt too when it has none).
     * Returns a copy of the stored record.
     */
    synchronized JsonObject upsert(String entity, JsonObject given, String stamp) {
        String name = entityName(entity);
        JsonObject stored = liveByUniqueId(name, stringOf(given, "uniqueId"));
        if (stored == null) {
            stored = live(name, longOf(given, "objectId"));
        }
        if (stored == null) {
            stored = new JsonObject();
            records.get(name).add(stored);
        }
        for (Map.Entry<String, JsonElement> e : given.entrySet()) {
            // a stored record keeps its objectId; a new one takes a given positive one
            if (e.getKey().equals("objectId") && (longOf(given, "objectId") <= 0 || longOf(stored, "objectId") > 0)) {
                continue;
            }
            stored.add(e.getKey(), e.getValue() == null || e.getValue().isJsonNull() ? new JsonPrimitive("") : e.getValue().deepCopy());
        }
        if (longOf(stored, "objectId") <= 0) {
            stored.addProperty("objectId", newObjectId());
        }
        nextObjectId = Math.max(nextObjectId, longOf(stored, "objectId") + 1);
        fillDefaults(name, stored);
        stored.addProperty("modifiedAt", stamp);
        if (stringOf(stored, "createdAt").isEmpty()) {
            stored.addProperty("createdAt", stamp);
        }
        return stored.deepCopy();
    }

    /** upsert with a new stamp, in one step. */
    synchronized JsonObject upsertNow(String entity, JsonObject given) {
        return upsert(entity, given, stamp());
    }

    /** Removes the records of an entity that match the key/value, e.g. the lines of a document. */
    synchronized void removeWhere(String entity, String key, long value) {
        List<JsonObject> list = records.get(entityName(entity));
        for (int i = list.size() - 1; i >= 0; i--) {
            if (longOf(list.get(i), key) == value) {
                list.remove(i);
            }
        }
    }

    // endregion

    // region files

    /** Stores an uploaded file under its path below files/ (e.g. "signatures/9001/sig.png") and its name. */
    synchronized void putFile(String relativePath, byte[] content) {
        filesByPath.put(relativePath, content);
        filesByName.put(relativePath.substring(relativePath.lastIndexOf('/') + 1), content);
    }

    /**
     * A file by its path below files/, else by its name among the uploaded files, else the seed's
     * file of that name in stubs/server/files/; null when there is none.
     */
    synchronized byte[] file(String pathOrName) throws IOException {
        byte[] content = filesByPath.get(pathOrName);
        String name = pathOrName.substring(pathOrName.lastIndexOf('/') + 1);
        if (content == null) {
            content = filesByName.get(name);
        }
        if (content == null && !name.isEmpty() && !name.startsWith(".")) {
            Path seedFile = seedFilesDir.resolve(name);
            if (Files.isRegularFile(seedFile)) {
                content = Files.readAllBytes(seedFile);
            }
        }
        return content;
    }

    /** Uploaded files only, by name or path; for assertions. */
    synchronized byte[] uploadedFile(String pathOrName) {
        byte[] content = filesByPath.get(pathOrName);
        return content != null ? content : filesByName.get(pathOrName.substring(pathOrName.lastIndexOf('/') + 1));
    }

    // endregion

    static JsonArray toArray(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        for (JsonObject o : list) {
            a.add(o);
        }
        return a;
    }
}
