package no.nordicsemi.android.iris.api;

/**
 * The success or error part of a request's Status. Only the type is used here.
 */
public class GenericStatus {
}
