/*
 * Converts UHF tag filter entities into small ID-and-flag records and carries that list, or an
 * error code, to a concentrator.
 */
package obvatia.dto.uhfconcentrator;

import obvatia.bl.uhf.UHFTagFilter;

import java.util.ArrayList;
import java.util.List;

/** The tag filters that a UHF concentrator applies, as it receives them. */
public class TagFilterListDTO {

	/** One tag filter: its ID and whether it is for container tags. */
	public static class TagFilterDTO {

		private long id;
		private boolean containerTag;

		public TagFilterDTO() {
		}

		public TagFilterDTO(final long id, final boolean containerTag) {
			this.id = id;
			this.containerTag = containerTag;
		}

		public long getId() {
			return id;
		}

		public boolean isContainerTag() {
			return containerTag;
		}
	}

	private List<TagFilterDTO> tagFilters;
	private String errorCode;

	public TagFilterListDTO() {
	}

	public TagFilterListDTO(final List<TagFilterDTO> tagFilters) {
		this.tagFilters = tagFilters;
	}

	/**
	 * Copies each filter's ID and container flag into a fresh ArrayList. A null input gives an
	 * empty list rather than null, so callers can loop over the result without checking it. Later
	 * changes to the input list do not reach the result.
	 */
	public static List<TagFilterDTO> convertTagFilterListToTagFilterDTOList(final List<UHFTagFilter> filters) {
		List<TagFilterDTO> result = new ArrayList<>();
		if (filters != null) {
			for (UHFTagFilter filter : filters) {
				result.add(new TagFilterDTO(filter.getID(), filter.isContainerTag()));
			}
		}
		return result;
	}

	public List<TagFilterDTO> getTagFilters() {
		return tagFilters;
	}

	public void setTagFilters(final List<TagFilterDTO> tagFilters) {
		this.tagFilters = tagFilters;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(final String errorCode) {
		this.errorCode = errorCode;
	}
}
