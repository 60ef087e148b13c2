package com.pelveno.core.model;

/**
 * State of a stream's filters. Images are embedded with their data as it is, so no state is kept.
 *
 */
public final class FilterState
{
}
