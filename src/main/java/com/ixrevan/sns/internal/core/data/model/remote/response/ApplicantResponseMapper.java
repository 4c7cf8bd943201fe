package com.ixrevan.sns.internal.core.data.model.remote.response;

import kotlin.Pair;
import kotlin.TuplesKt;

import com.ixrevan.sns.internal.core.data.model.ApplicantModel;
import com.ixrevan.sns.internal.core.data.model.DocumentType;
import com.ixrevan.sns.internal.core.data.model.IdentitySide;
import com.ixrevan.sns.internal.core.data.model.ReviewAnswerType;
import com.ixrevan.sns.internal.core.data.model.ReviewRejectType;
import com.ixrevan.sns.internal.core.data.model.ReviewStatusType;
import com.ixrevan.sns.internal.core.data.model.UserApiMapper;
import com.ixrevan.sns.internal.core.data.model.remote.RemoteMetadataItem;
import com.ixrevan.sns.internal.core.data.source.applicant.remote.Form;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

public final class ApplicantResponseMapper {

    /**
     * Resolves the document type from its raw value through DocumentType.Companion.fromValue and
     * replaces null sub types and sides with empty lists, so the DocSet never holds null for those
     * two. Mode, source, fields, extra fields, options and settings are copied as returned.
     */
    public static final UserApiMapper.RequiredDocs.DocSet toDocSet(ApplicantResponse.Data.DocSetData responseModel) {
        List sides;
        DocumentType documentType = DocumentType.Companion.fromValue(responseModel.getType());
        List subTypes = responseModel.getSubTypes();
        if (subTypes == null) {
            subTypes = CollectionsKt.emptyList();
        }
        List<IdentitySide> responseSides = responseModel.getSides();
        if (responseSides == null) {
            sides = CollectionsKt.emptyList();
        } else {
            sides = responseSides;
        }
        return new UserApiMapper.RequiredDocs.DocSet(documentType, subTypes, sides, responseModel.getMode(), responseModel.getSource(), responseModel.getFields(), responseModel.getExtraFields(), responseModel.getOptions(), responseModel.getSettings());
    }

    /**
     * Maps each doc set in response order, so the result has the same size and order; a null doc
     * set list gives an empty list and a null enabled flag gives false. Included, excluded,
     * allowed and restricted pass through unchanged, null included.
     */
    public static final UserApiMapper.RequiredDocs toRequiredDocs(ApplicantResponse.Data.RequiredDocsData requiredDocs) {
        List docSets;
        boolean enabled;
        Iterable<ApplicantResponse.Data.DocSetData> responseDocSets = requiredDocs.getDocSets();
        if (responseDocSets != null) {
            // collectionSizeOrDefault presizes the list with the iterable's size when it is a
            // Collection, otherwise with 10.
            ArrayList mapped = new ArrayList(CollectionsKt.collectionSizeOrDefault(responseDocSets, 10));
            Iterator<ApplicantResponse.Data.DocSetData> it = responseDocSets.iterator();
            while (it.hasNext()) {
                mapped.add(toDocSet(it.next()));
            }
            docSets = mapped;
        } else {
            docSets = CollectionsKt.emptyList();
        }
        Boolean enabledValue = requiredDocs.getEnabled();
        if (enabledValue != null) {
            enabled = enabledValue.booleanValue();
        } else {
            enabled = false;
        }
        return new UserApiMapper.RequiredDocs(docSets, enabled, requiredDocs.getIncluded(), requiredDocs.getExcluded(), requiredDocs.getAllowed(), requiredDocs.getRestricted());
    }

    /**
     * Both comments are copied as they are, even when null, while a missing answer or reject type
     * becomes Unknown and missing reject labels become an empty list. For example, a result with
     * only a client comment maps to (null, comment, Unknown, [], Unknown).
     */
    public static final UserApiMapper.Review.ReviewResult toReviewResult(ApplicantResponse.Data.ReviewResultData result) {
        List rejectLabels;
        ReviewAnswerType reviewAnswerType;
        ReviewRejectType rejectType;
        String moderationComment = result.getModerationComment();
        String clientComment = result.getClientComment();
        ReviewAnswerType answer = result.getAnswer();
        if (answer == null) {
            reviewAnswerType = ReviewAnswerType.Unknown;
        } else {
            reviewAnswerType = answer;
        }
        List responseLabels = result.getRejectLabels();
        if (responseLabels == null) {
            rejectLabels = CollectionsKt.emptyList();
        } else {
            rejectLabels = responseLabels;
        }
        ReviewRejectType responseRejectType = result.getRejectType();
        if (responseRejectType == null) {
            rejectType = ReviewRejectType.Unknown;
        } else {
            rejectType = responseRejectType;
        }
        return new UserApiMapper.Review.ReviewResult(moderationComment, clientComment, reviewAnswerType, rejectLabels, rejectType);
    }

    /**
     * Only the status gets a default (Unknown); attempt count, priority, comment, timestamps and
     * level name stay null when absent, and the result is mapped only when present.
     */
    public static final UserApiMapper.Review toReview(ApplicantResponse.Data.ReviewData review) {
        Integer attemptCount = review.getAttemptCount();
        ReviewStatusType status = review.getStatus();
        if (status == null) {
            status = ReviewStatusType.Unknown;
        }
        ReviewStatusType reviewStatusType = status;
        Integer priority = review.getPriority();
        String comment = review.getComment();
        ApplicantResponse.Data.ReviewResultData result = review.getResult();
        UserApiMapper.Review.ReviewResult mappedResult = result != null ? toReviewResult(result) : null;
        Long reviewedAt = review.getReviewedAt();
        Long createdAt = review.getCreatedAt();
        // The constructor takes createdAt before reviewedAt, the reverse of the order they are
        // read above.
        return new UserApiMapper.Review(attemptCount, reviewStatusType, priority, comment, mappedResult, createdAt, reviewedAt, review.getLevelName());
    }

    /**
     * Entry point for calling toInfo with the country fallback left out: when bit 1 of mask is
     * set, fallbackCountry becomes null. The marker is not read.
     */
    public static UserApiMapper.Info toInfo$default(ApplicantResponse.Data.ApplicantInfo applicantInfo, String fallbackCountry, int mask, Object marker) {
        if ((mask & 1) != 0) {
            fallbackCountry = null;
        }
        return toInfo(applicantInfo, fallbackCountry);
    }

    /**
     * The info's own country wins, and fallbackCountry is used only when that is null; every other
     * scalar field is copied unchanged.
     */
    public static final UserApiMapper.Info toInfo(ApplicantResponse.Data.ApplicantInfo applicantInfo, String fallbackCountry) {
        String country = applicantInfo.getCountry();
        if (country == null) {
            country = fallbackCountry;
        }
        String firstName = applicantInfo.getFirstName();
        String lastName = applicantInfo.getLastName();
        String middleName = applicantInfo.getMiddleName();
        String dob = applicantInfo.getDob();
        String placeOfBirth = applicantInfo.getPlaceOfBirth();
        String nationality = applicantInfo.getNationality();
        String phone = applicantInfo.getPhone();
        String gender = applicantInfo.getGender();
        String tin = applicantInfo.getTin();
        String countryOfBirth = applicantInfo.getCountryOfBirth();
        // Addresses stay null when the response has none, while a present but empty list gives an
        // empty list.
        Iterable addresses = applicantInfo.getAddresses();
        ArrayList mappedAddresses = null;
        if (addresses != null) {
            ArrayList result = new ArrayList(CollectionsKt.collectionSizeOrDefault(addresses, 10));
            // Each address map is rebuilt entry by entry. For example, {"street": "Main", "flat":
            // 4} becomes {"street": "Main"}, and an address with no string values becomes an empty
            // map that still keeps its place in the list.
            for (Map map : (Iterable<Map>) addresses) {
                ArrayList pairs = new ArrayList();
                Iterator it = map.entrySet().iterator();
                while (true) {
                    String stringValue = null;
                    if (!it.hasNext()) {
                        break;
                    }
                    Map.Entry entry = (Map.Entry) it.next();
                    String key = (String) entry.getKey();
                    Object value = entry.getValue();
                    if (value instanceof String) {
                        stringValue = (String) value;
                    }
                    // Only string values are kept
                    Pair pair = stringValue != null ? TuplesKt.to(key, stringValue) : null;
                    if (pair != null) {
                        pairs.add(pair);
                    }
                }
                // MapsKt.toMap keeps the pairs in their iteration order.
                result.add(MapsKt.toMap(pairs));
            }
            mappedAddresses = result;
        }
        String legalName = applicantInfo.getLegalName();
        return new UserApiMapper.Info(country, firstName, lastName, middleName, dob, placeOfBirth, nationality, phone, gender, tin, countryOfBirth, mappedAddresses, legalName);
    }

    /**
     * The list must not be null, and both callers in this class check that first. Each item keeps
     * its key and a null value becomes an empty string, so [("a", null), ("b", "x")] maps to
     * [("a", ""), ("b", "x")], with size and order kept.
     */
    public static final List<UserApiMapper.MetadataItem> toMetadataItems(List<RemoteMetadataItem> list) {
        String value;
        ArrayList<UserApiMapper.MetadataItem> arrayList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(list, 10));
        for (RemoteMetadataItem item : list) {
            String key = item.getKey();
            String rawValue = item.getValue();
            if (rawValue == null) {
                value = "";
            } else {
                value = rawValue;
            }
            arrayList.add(new UserApiMapper.MetadataItem(key, value));
        }
        return arrayList;
    }

    /**
     * Builds the applicant with null in the secondary id slot. Required docs and review are always
     * mapped, through toRequiredDocs and toReview.
     */
    public static final UserApiMapper toApplicant(ApplicantResponse.Data.Applicant applicant) {
        String fixedCountry;
        List metadata;
        String id = applicant.getId();
        String createdAt = applicant.getCreatedAt();
        String clientId = applicant.getClientId();
        String inspectionId = applicant.getInspectionId();
        String externalUserId = applicant.getExternalUserId();
        UserApiMapper.RequiredDocs requiredDocs = toRequiredDocs(applicant.getRequiredDocs());
        String sourceKey = applicant.getSourceKey();
        ApplicantModel applicantModel = applicant.getApplicantModel();
        UserApiMapper.Review review = toReview(applicant.getReview());
        String lang = applicant.getLang();
        ApplicantResponse.Data.ApplicantInfo info = applicant.getInfo();
        UserApiMapper.Info mappedInfo = null;
        // Info falls back to the fixed info, whose country also fills a missing one
        if (info != null) {
            ApplicantResponse.Data.ApplicantInfo fixedInfo = applicant.getFixedInfo();
            if (fixedInfo != null) {
                fixedCountry = fixedInfo.getCountry();
            } else {
                fixedCountry = null;
            }
            // toInfo always returns an object, so once info is present the block below never runs,
            // and fixed info only supplies the country.
            mappedInfo = toInfo(info, fixedCountry);
        }
        if (mappedInfo == null) {
            ApplicantResponse.Data.ApplicantInfo fixedInfo = applicant.getFixedInfo();
            // With info absent, the fixed info is mapped on its own with no country fallback; when
            // both are absent the applicant has no info. Email, phone, type and forms are passed
            // through.
            mappedInfo = fixedInfo != null ? toInfo$default(fixedInfo, null, 1, null) : null;
        }
        String email = applicant.getEmail();
        List<RemoteMetadataItem> responseMetadata = applicant.getMetadata();
        if (responseMetadata != null) {
            // Metadata stays null when absent rather than becoming an empty list.
            metadata = toMetadataItems(responseMetadata);
        } else {
            metadata = null;
        }
        String phone = applicant.getPhone();
        String type = applicant.getType();
        List<Form> forms = applicant.getForms();
        return new UserApiMapper(id, null, createdAt, clientId, inspectionId, externalUserId, requiredDocs, sourceKey, applicantModel, review, lang, mappedInfo, email, metadata, phone, type, forms);
    }

    /**
     * Same mapping as toApplicant, step for step, except that the response's secondary id fills
     * the second constructor slot; keep the two in step when changing either.
     */
    public static final UserApiMapper toFullApplicant(ApplicantResponse.Data.Applicant applicant) {
        String fixedCountry;
        List metadata;
        String id = applicant.getId();
        String secondaryId = applicant.getSecondaryId();
        String createdAt = applicant.getCreatedAt();
        String clientId = applicant.getClientId();
        String inspectionId = applicant.getInspectionId();
        String externalUserId = applicant.getExternalUserId();
        UserApiMapper.RequiredDocs requiredDocs = toRequiredDocs(applicant.getRequiredDocs());
        String sourceKey = applicant.getSourceKey();
        ApplicantModel applicantModel = applicant.getApplicantModel();
        UserApiMapper.Review review = toReview(applicant.getReview());
        String lang = applicant.getLang();
        ApplicantResponse.Data.ApplicantInfo info = applicant.getInfo();
        UserApiMapper.Info mappedInfo = null;
        if (info != null) {
            ApplicantResponse.Data.ApplicantInfo fixedInfo = applicant.getFixedInfo();
            if (fixedInfo != null) {
                fixedCountry = fixedInfo.getCountry();
            } else {
                fixedCountry = null;
            }
            mappedInfo = toInfo(info, fixedCountry);
        }
        if (mappedInfo == null) {
            ApplicantResponse.Data.ApplicantInfo fixedInfo = applicant.getFixedInfo();
            mappedInfo = fixedInfo != null ? toInfo$default(fixedInfo, null, 1, null) : null;
        }
        String email = applicant.getEmail();
        List<RemoteMetadataItem> responseMetadata = applicant.getMetadata();
        if (responseMetadata != null) {
            metadata = toMetadataItems(responseMetadata);
        } else {
            metadata = null;
        }
        String phone = applicant.getPhone();
        String type = applicant.getType();
        List<Form> forms = applicant.getForms();
        return new UserApiMapper(id, secondaryId, createdAt, clientId, inspectionId, externalUserId, requiredDocs, sourceKey, applicantModel, review, lang, mappedInfo, email, metadata, phone, type, forms);
    }
}
