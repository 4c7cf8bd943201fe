/*
 * Empty model for the account's "links" JSON object; it declares no fields, so nothing inside that
 * object is kept.
 */
package com.pribeza.finsamobile.rest.models.tradenation;

public class Links {}
