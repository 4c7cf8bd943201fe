/*
 * Implements BeaconApiRepository with canned responses so the Beacon screens can run without a
 * server. Fixed JSON strings held in the companion object are parsed on each call by the shared
 * BeaconMoshi instance into the same API model types a real backend would yield, and most calls
 * first suspend in delayRequest to imitate network latency. Write-style calls such as marking
 * read, archiving, sending or creating return constants without recording anything. The class
 * keeps no mutable state of its own, so repeated calls give equal results whatever arguments are
 * passed.
 */
package app.chat2

import b.BeaconStorage
import beacon.config.BeaconMoshi
import com.melvinia.beacon.internal.core.model.ArticleDetailsApi
import com.melvinia.beacon.internal.core.model.ArticleSearchResponseApi
import com.melvinia.beacon.internal.core.model.ArticleSuggestionsResponseApi
import com.melvinia.beacon.internal.core.model.BeaconArticlesSuggestionConverter
import com.melvinia.beacon.internal.core.model.BeaconConfigApi
import com.melvinia.beacon.internal.domain.model.AgentsApi
import com.melvinia.beacon.internal.domain.model.ArticleFeedbackBodyApi
import com.melvinia.beacon.internal.domain.model.BeaconConversationsApi
import com.melvinia.beacon.internal.domain.model.BeaconConversationsCountApi
import com.melvinia.beacon.internal.domain.model.ConversationApi
import com.melvinia.beacon.internal.domain.model.ConversationThreadsApi
import com.melvinia.beacon.internal.domain.model.CustomFieldApi
import com.melvinia.beacon.internal.domain.model.CustomerStatus
import com.melvinia.beacon.internal.domain.model.TokenApi
import com.melvinia.beacon.model.BeaconUser
import kotlinx.coroutines.delay
import y0.BeaconContext
import y0.ConversationRequest

/**
 * The storage dependency matches the constructor shape expected by callers that build a
 * BeaconApiRepository; none of the methods below read or write it.
 */
class MockBeaconRepository(
    private val storage: BeaconStorage
) : BeaconApiRepository {

    /**
     * Fixtures live in the companion object so every instance shares one copy of each string; they
     * are plain raw strings without trimIndent, which is harmless because the JSON parser skips
     * the leading whitespace.
     */
    companion object {
        /**
         * Holds a single "token" field in the shape TokenApi expects; both getChatToken and
         * getConversationTokenFor parse this same string, so the chat token and every
         * per-conversation token come out identical.
         */
        private val chatTokenJson = """
        {
            "token":"eyJ0eXAiOiJKV1QiLCJhbGciOiJIUzI1NiJ9.eyJzdWIiOiIyNlFwdGZNTVM4dHVrNnVPRTBocnpjZnRoYmNJRWpPODNBdTBnUFp0RzdDbHJJeE41eGFvZjFKdllnMjJSV2tldzRTcE1qSFJRRzkyV0JJQ2xGcEFwS2JSeTYvamsxcUNBMFVOelI5UnU2N2N1Lzk2QThlWllna2xHbTl3VjVHejRUcUFXUFZlWUM5cUdZY3VtNEJuUkZGNnFvQUZHRXlwOUJDMXVjV3FoZHhNT0tEZ3AzS0RKRUkzQXpKUmlreENEdzhQZHZDK0ZyK055UzRhK0VYSVBaM1NtRURtY3BReUY4bjBPRHZ3N1Vhekl5UGdmU2srNVRuSUJPNVFwYUZSOUMwN3JEakFiNmE2VXg5RERPS0tYTXdVSXlLdGhkRXpCUUZicEFiUE1kNVJ3MUhqWmxSc0VFRkx3NXdzckJTMlVaK2pNeWxSSzRGNGVxaEN5UHJRYXI3RzdkYTM0RmREeFdNVkJjQ1gxZ09razNIYm15NUpGR3hmS3h0ZVVndjNYK1NrZ3ZLR1ZFY2pKejJVKzNJdEtwODM4eXpjU09aQUZJQnY0a25jekxOM3JwazlOL0dHMktsTmlWT016RjJod0F0QkRMNndNVEQzcXlvUm9hT3NNeHpJUFlzOGw0MFZTOVp5U29PYzBJVEhzd0F1ZVN2TjFBQVk3NmkyNUd1ckNQZzJINjE1UDJyc2hFT2I0NmphaDdSTWF4eWNldlNmVy9ObHB4VmwyemlReXBWeVdId1hQSXpxdG1NZjl4SUptMkpVVzhJdUZvYUVJVVAyc3RTTEpGUFA5S0hzVGxobWI4dlFCV1FGcU1wcnBPSE5FUytNSUVzNlhHc3U5MHZhamozdU02L3l2dG9sUit1Nkx1LzJraWRQV2VEckR5bDQzMkVWZkVnUkpFNFFweDI0VjFycU44ZWR0YUVKK2hVTXhUMzlQZVkzMERGSU1RdXU0Kytjd3p1eTZuZXl4WGRFdVZWay8wQTBqalBCUW5lVlNnRks6Vm9KbE1RL3Rla0Jna1dOYyIsImlzcyI6ImJlYWNvbi1hcGkiLCJleHAiOjE1NTY3MTgxMDAsImlhdCI6MTU1NjcxNDUwMCwianRpIjoiOWU0MzczNmUtNjliNi00MWNkLWJiYTctN2U2MWUwZDcyMDc2In0.kJ1C4kE9EJfc6NCOIMgOSlkUj1Fn9V9-G5qBT_PA7uw"
        }
        """

        /**
         * Parsed into BeaconConfigApi by getBeaconConfig; it turns on docs, messaging and chat,
         * and its contact form allows attachments and custom fields while hiding the name and
         * subject inputs.
         */
        private val beaconConfigJson = """
        {
            "id": "beaconId",
            "name":"Beacon 1",
            "display": {
                "style":"iconAndText",
                "text":"text label",
                "textAlign":"left",
                "iconImage":"beacon",
                "color":"#32a8d9",
                "postiton":"right",
                "zIndex":1050,
                "showPoweredBy":true
            },
            "docsEnabled":true,
            "messagingEnabled": true,
            "messaging": {
                "expectedResponseTime": "hrs",
                "authType":"basic",
                "chatEnabled":true,
                "contactForm":{
                    "showName":false,
                    "showSubject":false,
                    "allowAttachments":true,
                    "customFieldsEnabled":true
                }
            },
            "labels": {
                "searchLabel":"What can we help you with?",
                "noResultsLabel":"Our own text for no results"
            }
         }
        """

        /**
         * Returned by getArticleDetails for every articleId, so any article opened shows this one
         * body and its two related links.
         */
        private val articleDetailJson = """
            {
                "id":"52b467e9e4b0a3b4e5ec644c",
                "name":"Manage multiple Docs sites",
                "text":"<html><body><p> You might want to create different Docs ss.&nbsp</p></body></html>",
                "related":[
                    {
                        "id":"524db929e4b0c2199a391f39",
                        "name":"Email commands ",
                        "url":"http://docs.support.example/article/43-email-commands"
                    },
                    {
                        "id":"52b5b007e4b0a3b4e5ec64da",
                        "name":"How mailboxes work in Supportly",
                        "url":"http://docs.support.example/article/231-mailboxes"
                    }
                ],
                "url":"http://docs.support.example/article/229-multiple-docs-sites"
            }
        """

        /**
         * Five suggestions in one line: three of type "article" carrying id, name and url, and two
         * of type "link" carrying url and text; getArticleSuggestions hands each item to
         * BeaconArticlesSuggestionConverter, which receives both shapes.
         */
        private val articleSuggestionsJson = """
            {"items":[{"type":"article","suggestion":{"id":"54f0a3e8e4b086c0c096a1de","name":"Mock working with variables","url":"http://docs.demo.example/article/468-variables"}},{"type":"article","suggestion":{"id":"525552b4e4b0fc33a10a7ca1","name":"Forward from Outlook.com and Office365","url":"http://docs.demo.example/article/76-office-outlook-forwarding"}},{"type":"article","suggestion":{"id":"525216e7e4b00055e61de9d4","name":"Enable and respond to email notifications","url":"http://docs.demo.example/article/67-email-notifications"}},{"type":"link","suggestion":{"url":"http://support.example","text":"Supportly"}},{"type":"link","suggestion":{"url":"http://bbc.co.uk","text":"BBC News"}}]}
        """

        /**
         * Two search hits plus a paging block; getArticleSearch returns this same page for every
         * query and page number.
         */
        private val articleSearchJson = """
        {
           "items":[
              {
                 "id":"524db929e4b0c2199a391f39",
                 "name":"Mock Email commands ",
                 "preview":"Email commands allow you to update Supportly conversations via your email client...",
                 "url":"http://docs.support.example/article/43-email-commands"
              },
              {
                 "id":"52b5b007e4b0a3b4e5ec64da",
                 "name":"Mock How mailboxes work in Supportly",
                 "preview":"A mailbox in Supportly is like any other inbox: it holds email. Your support team will work ...",
                 "url":"http://docs.support.example/article/231-mailboxes"
              }
           ],
           "paging" : {
              "page" : 1,
              "pages" : 4,
              "pageSize" : 20,
              "count" : 75
           }
        }
        """

        /**
         * Two conversation summaries, each with first and last thread previews, their authors and
         * a participant list, plus a paging block; served by getConversations for any page.
         */
        private val conversationsJson = """
        {
           "items":[
              {
                 "id":1234,
                 "threadCount": 5,
                 "subject":"Mock I need help!",
                 "firstThread": {
                    "preview": "I’d like a refund for this month’s subscription as your service has been consistenly crashing",
                    "createdAt": "2015-06-12T11:39:00Z",
                    "createdBy": {
                        "type": "customer",
                        "name": "Harry Hoola",
                        "initials": "HH",
                        "image": "https://media.support.example/users/4.541.png"
                    }
                 },
                 "lastThread": {
                    "preview": "Mock Sorry About that, it looks like",
                    "createdAt": "2015-06-12T10:35:00Z",
                    "createdBy": {
                        "type": "user",
                        "name": "Dana Stone",
                        "initials": "DS",
                        "image": "https://media.support.example/users/4.541.png"
                    }
                 },
                 "participants": [
                    {
                      "name":"Dana Stone",
                      "initials":"DS",
                      "image":"https://cdn.support.example/users/120359.49685.png"
                    },
                    {
                      "name":"Noel Fisher",
                      "initials":"NF",
                      "image":"https://cdn.support.example/users/120359.49685.png"
                    }
                 ]
              },
              {
                 "id":1234,
                 "threadCount": 5,
                 "subject":"I need help!",
                 "firstThread": {
                    "preview": "I need help adding a team member",
                    "createdAt": "2015-06-12T11:39:00Z",
                    "createdBy": {
                        "type": "customer",
                        "name": "Harry Hoola",
                        "initials": "HH",
                        "image": "https://media.support.example/users/4.541.png"
                    }
                 },
                 "lastThread": {
                    "preview": "Sorry About that, it looks like",
                    "createdAt": "2015-06-12T10:35:00Z",
                    "createdBy": {
                        "type": "user",
                        "name": "Dana Stone",
                        "initials": "DS",
                        "image": "https://media.support.example/users/4.541.png"
                    }
                 },
                 "participants": [
                    {
                      "name":"Dana Stone",
                      "initials":"DS",
                      "image":"https://cdn.support.example/users/120359.49685.png"
                    },
                    {
                      "name":"Noel Fisher",
                      "initials":"NF",
                      "image":"https://cdn.support.example/users/120359.49685.png"
                    }
                 ]
              }
           ],
           "paging" : {
              "page" : 1,
              "pages" : 4,
              "pageSize" : 20,
              "count" : 75
           }
        }


            """

        /**
         * Three message threads, all created by type "self", with empty attachment lists and a
         * paging block reporting page 3; served by getConversationThreads for any conversation and
         * page.
         */
        private val conversationThreadsJson = """
           {
            "items": [{
                "id": 1637063678,
                "createdAt": "2018-06-08T09:19:16.000Z",
                "body": "Best",
                "type": "message",
                "customerViewed": false,
                "preview": "Best",
                "createdBy": {
                    "type": "self",
                    "name": "Sam",
                    "initials": "S",
                    "image": "https://cdn.support.example/customer-avatar/07.png"
                },
                "attachments": []
            }, {
                "id": 1637059200,
                "createdAt": "2018-06-08T09:16:11.000Z",
                "body": "Test",
                "type": "message",
                "customerViewed": false,
                "preview": "Test",
                "createdBy": {
                    "type": "self",
                    "name": "Sam",
                    "initials": "S",
                    "image": "https://cdn.support.example/customer-avatar/07.png"
                },
                "attachments": []
            }, {
                "id": 1637034514,
                "createdAt": "2018-06-08T08:59:46.000Z",
                "body": "This is a ALLL my message",
                "type": "message",
                "customerViewed": false,
                "preview": "This is a ALLL my message",
                "createdBy": {
                    "type": "self",
                    "name": "Sam",
                    "initials": "S",
                    "image": "https://cdn.support.example/customer-avatar/07.png"
                },
                "attachments": []
            }],
            "paging": {
                "page": 3,
                "pages": 4,
                "pageSize": 10,
                "count": 32
            }
        }
        """

        /**
         * A single conversation whose threads are nested under "threads" as items plus paging
         * rather than listed directly, matching what the ConversationApi adapter reads.
         */
        private val conversationJson = """
        {
          "id":1234,
          "subject":"I need help!",
          "participants": [
            {
              "name":"Dana Stone",
              "initials":"DS",
              "image":"https://cdn2.support.example/users/1.1.jpg"
            },
            {
              "name":"Noel Fisher",
              "initials":"NF",
              "image":"https://cdn2.support.example/users/1.2.jpg"
            }
           ],
           "threads": {
               "items":[
                {
                   "id":1234,
                   "createdAt": "2016-09-20T13:25:06Z",
                   "body": "Hello can you help me please ...",
                   "createdBy": {
                      "type": "user",
                      "name": "Dana Stone",
                      "initials": "DS",
                      "image": "https://media.support.example/users/4.541.png"
                    },
                    "uploadAttachmentStates" : [ {
                      "id" : 1,
                      "createdAt" : "2015-06-12T11:39:00Z",
                      "mimeType" : "mime type",
                      "filename" : "file.jpg"
                    }]
                },
                {
                   "id":1235,
                   "createdAt": "2016-09-20T13:25:06Z",
                   "body": "Of course sir, what do you need?",
                   "createdBy": {
                      "type": "user",
                      "name": "Drew Garner",
                      "initials": "DG",
                      "image": "https://cdn.support.example/users/120359.49685.png"
                    },
                    "uploadAttachmentStates" : [ {
                      "id" : 1,
                      "createdAt" : "2015-06-12T11:39:00Z",
                      "mimeType" : "mime type",
                      "filename" : "file.jpg"
                    }]
                }
             ],
             "paging" : {
                "page" : 1,
                "pages" : 4,
                "pageSize" : 20,
                "count" : 75
             }
          }
        }
        """

        /**
         * Five agents with name, initials and image, parsed by getAgents into a list of Agent.
         */
        private val agentsJson = """
        {
            "items": [
                {
                    "name": "Avery Ford",
                    "initials": "AF",
                    "image": "https://media.support.example/users/4338.494.jpg"
                },
                {
                    "name": "Ben Sutter",
                    "initials": "BS",
                    "image": "https://media.support.example/users/4359.536.jpg"
                },
                {
                    "name": "Buddy Tester",
                    "initials": "BT",
                    "image": "https://media.support.example/users/4351.538.jpg"
                },
                {
                    "name": "Cora Ingram",
                    "initials": "CI",
                    "image": "https://1.gravatar.com/avatar/8d6754168cf402ac2482448358df257d"
                },
                {
                    "name": "Cole Barrett",
                    "initials": "CB",
                    "image": "https://media.support.example/users/4351.538.jpg"
                }
            ]
        }
        """

        /**
         * Two custom fields: id 5 is an optional single-line field with no options, and id 2 is a
         * required dropdown whose options are id 1 "red" and id 5 "blue".
         */
        private val customFieldsJson = """
        {
            "items": [{
              "id":5,
              "required":false,
              "type":"singleline",
              "name":"Trello Card",
              "options":[]
           },
           {
              "id":2,
              "required":true,
              "type":"dropdown",
              "name":"Favorite Color",
              "options":[
                 {
                    "id":1,
                    "label":"red"
                 },
                 {
                    "id":5,
                    "label":"blue"
                 }
              ]
           }
        ]
        }
            """

        /**
         * Parsed by getConversationCount, which unwraps it to the integer 75.
         */
        private val conversationCountJson = """
            {
                "count" : 75
            }
            """
    }

    /**
     * Skips delayRequest, so the token is available at once; the fallback string is used only when
     * the adapter yields null or the parsed token field is null, which the fixed object above does
     * not trigger.
     */
    override suspend fun getChatToken(): String {
        val payload = BeaconMoshi.moshi.adapter(TokenApi::class.java).fromJson(chatTokenJson)
        return payload?.token ?: "anonymous_chat_token"
    }

    /**
     * Suspends for the simulated latency before parsing, so callers see the same loading delay as
     * the other read calls; the nullable return comes straight from Moshi's fromJson.
     */
    override suspend fun getBeaconConfig(): BeaconConfigApi? {
        delayRequest()
        val payload = BeaconMoshi.moshi.adapter(BeaconConfigApi::class.java).fromJson(beaconConfigJson)
        return payload
    }

    /**
     * Parsing happens before the delay and the result is held across the suspension; orEmpty turns
     * a null items list into an empty list, so the mapping yields zero suggestions instead of
     * throwing. With the fixture, five items map to five ArticleSuggestion values in their JSON
     * order.
     */
    override suspend fun getArticleSuggestions(): List<ArticleSuggestion> {
        val suggestionsResponse = BeaconMoshi.moshi.adapter(ArticleSuggestionsResponseApi::class.java).fromJson(articleSuggestionsJson)
        val converter = BeaconArticlesSuggestionConverter()
        delayRequest()
        return suggestionsResponse?.items.orEmpty().map {
            converter.map(it)
        }
    }

    /**
     * articleId does not select anything; every id yields the same parsed article.
     */
    override suspend fun getArticleDetails(articleId: String): ArticleDetailsApi? {
        delayRequest()
        return BeaconMoshi.moshi.adapter(ArticleDetailsApi::class.java).fromJson(articleDetailJson)
    }

    /**
     * The parse runs first and also then runs the delay while keeping the parsed value, so the
     * result is returned only after the latency even though it was ready earlier.
     */
    override suspend fun getArticleSearch(query: String, page: Int): ArticleSearchResponseApi? {
        return BeaconMoshi.moshi.adapter(ArticleSearchResponseApi::class.java).fromJson(articleSearchJson).also {
            delayRequest()
        }
    }

    /**
     * The page argument is not consulted, so paging through the list returns the same two
     * conversations each time.
     */
    override suspend fun getConversations(page: Int): BeaconConversationsApi? {
        delayRequest()
        return BeaconMoshi.moshi.adapter(BeaconConversationsApi::class.java).fromJson(conversationsJson)
    }

    /**
     * The non-null assertion makes this throw a NullPointerException if the adapter ever returns
     * null; with the fixed JSON the result is 75, read from its "count" field.
     */
    override suspend fun getConversationCount(): Int {
        delayRequest()
        return BeaconMoshi.moshi.adapter(BeaconConversationsCountApi::class.java).fromJson(conversationCountJson)!!.count
    }

    /**
     * Always parses the one fixture, so the conversationId passed in has no effect on the returned
     * subject, participants or threads.
     */
    override suspend fun getConversation(conversationId: String): ConversationApi? {
        delayRequest()
        return BeaconMoshi.moshi.adapter(ConversationApi::class.java).fromJson(conversationJson)
    }

    /**
     * Both conversationId and page are ignored; the fixture reports page 3 of 4 regardless of what
     * was asked for.
     */
    override suspend fun getConversationThreads(
        conversationId: String,
        page: Int
    ): ConversationThreadsApi? {
        delayRequest()
        return BeaconMoshi.moshi.adapter(ConversationThreadsApi::class.java).fromJson(conversationThreadsJson)
    }

    /**
     * Reports success after the delay without recording anything, so a later getConversations
     * still returns the same unread data.
     */
    override suspend fun markConversationRead(conversationId: String): Boolean {
        delayRequest()
        return true
    }

    /**
     * Like markConversationRead, returns true after the delay and leaves the served conversation
     * list unchanged.
     */
    override suspend fun archiveConversation(conversationId: String): Boolean {
        delayRequest()
        return true
    }

    /**
     * Only the latency is simulated; the message is not stored, so it never appears in later
     * thread fetches.
     */
    override suspend fun sendMessage(conversationId: String, message: String) {
        delayRequest()
        // NO OP
    }

    /**
     * Every input, including attachments and custom field values, is ignored.
     */
    override suspend fun createConversation(
        chatContext: BeaconContext,
        attachments: List<Attachment?>?,
        customFields: List<BeaconChatCustomField>?,
        beaconChatCustomFieldsMap: Map<String, EmbeddedChatCustomFieldStateInfo>?
    ): String {
        delayRequest()
        // The same constant id comes back for each new conversation, so callers that key data by
        // conversation id will see every created conversation share it.
        return "MOCK_CONVO_ID"

    }

    /**
     * Returns a fixed id after the delay whatever the request holds; nothing is uploaded.
     */
    override suspend fun uploadAttachment(conversationRequest: ConversationRequest): String {
        delayRequest()
        return "MOCK_ATTACHMENT_ID"
    }

    override suspend fun deleteAttachment(
        conversationId: String,
        attachmentId: String
    ) {
        delayRequest()
        throw RuntimeException("MOCK not implemented")
    }

    /**
     * Reports the customer as updated after the delay without examining userData.
     */
    override suspend fun updateCustomer(userData: BeaconUser): CustomerStatus {
        delayRequest()
        return CustomerStatus.UPDATED
    }

    /**
     * The feedback body is accepted and discarded after the latency.
     */
    override suspend fun postArticleFeedback(
        articleId: String,
        feedback: ArticleFeedbackBodyApi
    ) {
        delayRequest()
        // NO OP
    }

    /**
     * Parses through the CustomFieldApi adapter and returns its items, two fields in JSON order; a
     * null parse result gives null rather than an empty list.
     */
    override suspend fun getCustomFields(): List<CustomField>? {
        delayRequest()
        return BeaconMoshi.moshi.adapter(CustomFieldApi::class.java).fromJson(customFieldsJson)?.items
    }

    /**
     * The field list is accepted and discarded after the latency, so a later getCustomFields still
     * returns the original two fields.
     */
    override suspend fun updateCustomFields(
        conversationId: String,
        customFieldKey: String,
        fields: List<BeaconChatCustomField>
    ) {
        delayRequest()
        // NO OP
    }

    /**
     * Same fixture and lookup as getChatToken but with a different fallback string, which is used
     * only when parsing yields no token; the conversationId plays no part.
     */
    override suspend fun getConversationTokenFor(conversationId: String): String {
        val payload = BeaconMoshi.moshi.adapter(TokenApi::class.java).fromJson(chatTokenJson)
        return payload?.token ?: "chat_token"
    }

    /**
     * Returns the five agents from the fixture in order, or null if the adapter produces null.
     */
    override suspend fun getAgents(): List<Agent>? {
        delayRequest()
        return BeaconMoshi.moshi.adapter(AgentsApi::class.java).fromJson(agentsJson)?.items
    }

    override suspend fun fetchUnsupported(key: String): FetchUnsupportedResponseApi? {
        throw RuntimeException("MOCK not implemented")
    }

    // Simulates network latency for the mocked calls
    private suspend fun delayRequest() {
        // Suspends the calling coroutine for 1500 ms without blocking its thread; because delay is
        // cancellable, a cancelled caller gets a CancellationException here and the parse after it
        // never runs.
        delay(1500)
    }
}
