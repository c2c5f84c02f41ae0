/*
 * Handles the product endpoints of the gateway. Paged reads delegate to pdProductRest, and a
 * single-code read asks it for a one-record page filtered by that code. Writes resolve codes to
 * ids, load or build domain objects (Product, PackContents, ProductSize, ProductFinishingMethod,
 * ProductGroup), set only what the request carries, and hand them to the matching PD* store.
 * Columns without domain fields, and existence checks by code, go through DbUtils SQL instead.
 * Unknown codes, duplicates and non-positive quantities raise RestPreconditionFailedException
 * before anything is written.
 */
package obvatia.rest.gateway.service;

import obvatia.bl.DescriptionObject;
import obvatia.bl.GenericService;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.customer.Language;
import obvatia.bl.product.Activity;
import obvatia.bl.product.PackContents;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductFinishingMethod;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.ProductSize;
import obvatia.dal.DbUtils;
import obvatia.dal.product.PDPackContents;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDProductFinishingMethod;
import obvatia.dal.product.PDProductGroup;
import obvatia.dal.product.PDProductSize;
import obvatia.dal.rest.PDProductRest;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.exception.RestWebServicesException;
import obvatia.rest.gateway.dtos.AddProductDTO;
import obvatia.rest.gateway.dtos.AddProductFinMethodDTO;
import obvatia.rest.gateway.dtos.AddProductSizeDTO;
import obvatia.rest.gateway.dtos.DeletePackContentTypeDTO;
import obvatia.rest.gateway.dtos.DeleteProductFinMethodDTO;
import obvatia.rest.gateway.dtos.DeleteProductSizeRequestDTO;
import obvatia.rest.gateway.dtos.GatewayResponseDTO;
import obvatia.rest.gateway.dtos.GetProductDTO;
import obvatia.rest.gateway.dtos.PackContentsDTO;
import obvatia.rest.gateway.dtos.PackContentsTypeDTO;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.rest.gateway.dtos.ProductFinMethodTypeDTO;
import obvatia.rest.gateway.dtos.ProductGroupDTO;
import obvatia.rest.gateway.dtos.ProductSizeTypeDTO;
import obvatia.rest.gateway.dtos.ProductTypeDTO;
import obvatia.rest.gateway.exception.RestPreconditionFailedException;

import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.springframework.stereotype.Service;

/**
 * The product jobs of the gateway: the paged lists (read by PDProductRest) and adding and changing
 * products, their sizes, finishing methods and pack contents, and product groups.
 */
@Service
public class ProductRestService extends GenericService {

	/**
	 * Reads every paged list here: products, pack contents, sizes, finishing methods and product
	 * groups.
	 */
	private PDProductRest pdProductRest;
	private PDProduct pdProduct;
	private PDProductGroup pdProductGroup;
	private PDProductSize pdProductSize;
	private PDProductFinishingMethod pdProductFinishingMethod;
	private PDPackContents pdPackContents;
	/**
	 * Resolves product, size definition and finishing method codes into loaded objects, and
	 * validates sizes against a product.
	 */
	private RestServicesCommonMethods servicesUtils;

	/** One record from the beginning of time: the page that finds a single code. */
	private static PaginationRequestParamDTO first() {
		// The page has cursor 0, a lastTimestamp of 1970-01-01 00:00 and one record. With a code
		// filter applied, it returns the single matching row if there is one.
		return new PaginationRequestParamDTO(0, Timestamp.valueOf(LocalDateTime.of(1970, 1, 1, 0, 0)), 1);
	}

	private static GatewayResponseDTO ok() {
		return new GatewayResponseDTO("OK");
	}

	// ---- products

	public PaginableList<GetProductDTO> getProducts(PaginationRequestParamDTO paginationInfo) throws ServerArchipelException {
		return pdProductRest.getProducts(paginationInfo, null);
	}

	public GetProductDTO getProductByCode(String productCode) throws ServerArchipelException {
		PaginableList<GetProductDTO> list = pdProductRest.getProducts(first(), productCode);
		// Returns null when the filtered page is empty, meaning no row matched the code.
		return list.getResourceList().isEmpty() ? null : list.getResourceList().get(0);
	}

	private Product product(String productCode) throws ServerArchipelException, RestPreconditionFailedException {
		// Every product lookup in this class passes the same fixed arguments to servicesUtils.
		return servicesUtils.retrieveProductFromRequest(productCode, true, -1, false, false);
	}

	/** The description in the language of the session: the product stores it as a new row or over the one there is. */
	private void setDescription(PersistentObjectDesc po, String description) {
		// The flag is 'I' when the session language has no description yet and 'U' when it has
		// one. The stored row is therefore inserted or overwritten for that language only.
		Language language = getSession().getCurrentLanguage();
		po.setDescription(description);
		po.addDescription(new DescriptionObject(po.getDescription(language) == null ? 'I' : 'U', language, description));
	}

	public GatewayResponseDTO addProduct(AddProductDTO request) throws ServerArchipelException, RestWebServicesException {
		// The code must be free before anything is built. The lookup yields -1 when no product has
		// it.
		if (DbUtils.queryLong(-1, "select PRODUCT_ID from PRODUCT where CODE = ?", request.getCode()) >= 0) {
			throw new RestPreconditionFailedException("PRO004", request.getCode());
		}
		Product product = new Product();
		product.setCode(request.getCode());
		setDescription(product, request.getDescription());
		// productGroupID throws for an unknown group code, so no product is created.
		product.setProductGroup(new ProductGroup(productGroupID(request.getProductGroupCode())));
		// Active defaults to true when the request omits it.
		product.setActive(request.getActive() == null || request.getActive());
		pdProduct.create(product);
		return ok();
	}

	public GatewayResponseDTO modifyProduct(ProductTypeDTO request) throws RestWebServicesException, ServerArchipelException {
		// Loads the existing product, changes only the non-null request fields, then stores it.
		Product product = product(request.getCode());
		if (request.getDescription() != null) {
			setDescription(product, request.getDescription());
		}
		if (request.getProductGroupCode() != null) {
			product.setProductGroup(new ProductGroup(productGroupID(request.getProductGroupCode())));
		}
		if (request.getActive() != null) {
			product.setActive(request.getActive());
		}
		pdProduct.store(product);
		return ok();
	}

	// ---- pack contents

	public PaginableList<PackContentsDTO> getPackContents(PaginationRequestParamDTO paginationInfo, String productCode) throws ServerArchipelException {
		return pdProductRest.getPackContents(paginationInfo, productCode);
	}

	public GatewayResponseDTO addPackContents(PackContentsTypeDTO request) throws RestWebServicesException, ServerArchipelException {
		Product pack = product(request.getProductCode());
		// A pack content is keyed by the pack, the contents product, its size code and its
		// finishing method code. For example, the same product in two sizes is two rows.
		if (packContentsID(pack.getID(), request.getContentsProductCode(), request.getContentsSizeCode(), request.getContentsFinMethodCode()) >= 0) {
			throw new RestPreconditionFailedException("PCO001", request.getContentsProductCode());
		}
		PackContents pc = new PackContents();
		pc.setPack(pack);
		Product contents = product(request.getContentsProductCode());
		pc.setProduct(contents);
		// The size code is validated against the contents product's id, so the contents product
		// must be resolved first.
		pc.setSizeDefinition(servicesUtils.validateSizeDefinition(request.getContentsSizeCode(), contents.getID(), true, false));
		pc.setFinishingMethod(servicesUtils.retrieveFinishingMethodFromRequest(request.getContentsFinMethodCode(), true, false));
		setPackContents(pc, request);
		// Takes the next PACKSEQUENCE among this pack's rows and narrows it to short.
		pc.setPackSequence((short) pdPackContents.getNextSequenceColumnValue("PACKCONTENTS", "PACK_ID", "PACKSEQUENCE", pack.getID()));
		pdPackContents.create(pc);
		return ok();
	}

	public GatewayResponseDTO modifypackContents(PackContentsTypeDTO request) throws RestWebServicesException, ServerArchipelException {
		Product pack = product(request.getProductCode());
		long id = packContentsID(pack.getID(), request.getContentsProductCode(), request.getContentsSizeCode(), request.getContentsFinMethodCode());
		if (id < 0) {
			throw new RestPreconditionFailedException("PCO002", request.getContentsProductCode());
		}
		// Loads the stored row, then overwrites the quantity and any non-null location or remark.
		PackContents pc = new PackContents(id);
		pdPackContents.load(pc);
		setPackContents(pc, request);
		pdPackContents.store(pc);
		return ok();
	}

	public GatewayResponseDTO deletePackContents(DeletePackContentTypeDTO request) throws RestWebServicesException, ServerArchipelException {
		Product pack = product(request.getProductCode());
		long id = packContentsID(pack.getID(), request.getContentsProductCode(), request.getContentsSizeCode(), request.getContentsFinMethodCode());
		if (id < 0) {
			throw new RestPreconditionFailedException("PCO002", request.getContentsProductCode());
		}
		PackContents pc = new PackContents(id);
		pdPackContents.load(pc);
		pdPackContents.remove(pc);
		return ok();
	}

	private static void setPackContents(PackContents pc, PackContentsTypeDTO request) throws RestPreconditionFailedException {
		// The quantity is required and must be positive on both create and modify. For example, 0
		// or -1 is refused, so even a PATCH must send it.
		if (request.getQuantity() <= 0) {
			throw new RestPreconditionFailedException("PCO003", request.getQuantity());
		}
		pc.setAmount(request.getQuantity());
		if (request.getLocation() != null) { // a PATCH leaves what it does not carry
			pc.setLocation(request.getLocation());
		}
		if (request.getRemark() != null) {
			pc.setRemark(request.getRemark());
		}
	}

	private static long packContentsID(long packID, String productCode, String sizeCode, String finMethodCode) throws ServerArchipelException {
		// This is a null-aware match. A null size or method code matches only rows that have none,
		// through the "is null" branch, and the cast gives the null bind parameter a type. Each
		// code is bound twice, once per comparison. For example, sizeCode null makes SD.CODE = ?
		// false everywhere, leaving only rows with no size definition.
		return DbUtils.queryLong(-1, "select PC.PACKCONTENTS_ID from PACKCONTENTS PC join PRODUCT P on P.PRODUCT_ID = PC.PRODUCT_ID "
				+ "left outer join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = PC.SIZEDEFINITION_ID "
				+ "left outer join FINISHINGMETHOD FM on FM.FINISHINGMETHOD_ID = PC.FINISHINGMETHOD_ID "
				+ "where PC.PACK_ID = ? and P.CODE = ? and (SD.CODE = ? or (cast(? as VARCHAR2(4000)) is null and SD.CODE is null)) and (FM.CODE = ? or (cast(? as VARCHAR2(4000)) is null and FM.CODE is null))",
				packID, productCode, sizeCode, sizeCode, finMethodCode, finMethodCode);
	}

	// ---- sizes

	public PaginableList<ProductSizeTypeDTO> getProductSizes(PaginationRequestParamDTO paginationInfo, String productCode, Boolean onlyActive)
			throws ServerArchipelException {
		return pdProductRest.getProductSizes(paginationInfo, productCode, onlyActive);
	}

	public GatewayResponseDTO addProductSize(AddProductSizeDTO request) throws RestWebServicesException, ServerArchipelException {
		Product product = product(request.getProductCode());
		long sizeID = servicesUtils.retrieveSizeDefinitionFromRequest(request.getSizeCode(), true, false, -1).getID();
		// The same size may be linked to a product only once.
		if (pdProductSize.existsProductSize(product.getID(), sizeID)) {
			throw new RestPreconditionFailedException("SIZ003", request.getSizeCode());
		}
		ProductSize ps = new ProductSize(sizeID);
		ps.setProduct(product);
		// A given sequence number is narrowed to short. Otherwise the product's next number is
		// used.
		ps.setSequenceNumber(request.getSequenceNumber() != null ? request.getSequenceNumber().shortValue()
				: (short) pdProductSize.getNextSequenceColumnValue("PRODUCTSIZE", "PRODUCT_ID", "SEQUENCENUMBER", product.getID()));
		// Packing amount and theoretical weight default to 0, and a new size is always active.
		ps.setPackingAmount(request.getPackingAmount() == null ? 0 : request.getPackingAmount());
		ps.setTheoreticalWeight(request.getTheoreticalWeight() == null ? 0 : request.getTheoreticalWeight());
		ps.setActive(true);
		pdProductSize.create(ps);
		return ok();
	}

	public GatewayResponseDTO deleteProductSize(DeleteProductSizeRequestDTO request) throws RestWebServicesException, ServerArchipelException {
		Product product = product(request.getProductCode());
		// The size is resolved with the product's id, and the pair of size and product identifies
		// the row to remove. There is no separate existence check before the remove.
		ProductSize ps = new ProductSize(servicesUtils.retrieveSizeDefinitionFromRequest(request.getSizeCode(), true, false, product.getID()).getID());
		ps.setProduct(product);
		pdProductSize.remove(ps);
		return ok();
	}

	// ---- finishing methods

	public PaginableList<ProductFinMethodTypeDTO> getProductFinishingMethods(PaginationRequestParamDTO paginationInfo, String productCode)
			throws ServerArchipelException {
		return pdProductRest.getProductFinishingMethods(paginationInfo, productCode);
	}

	public GatewayResponseDTO addProductFinishingMethod(AddProductFinMethodDTO request) throws RestWebServicesException, ServerArchipelException {
		Product product = product(request.getProductCode());
		long finishingMethodID = servicesUtils.retrieveFinishingMethodFromRequest(request.getFinMethodCode(), true, false).getID();
		// The same finishing method may be linked to a product only once.
		if (pdProductFinishingMethod.existsFinMethodSize(product.getID(), finishingMethodID)) {
			throw new RestPreconditionFailedException("FIN002", request.getFinMethodCode());
		}
		ProductFinishingMethod pfm = new ProductFinishingMethod(finishingMethodID);
		pfm.setProduct(product);
		pfm.setSequenceNumber(request.getSequenceNumber() != null ? request.getSequenceNumber().shortValue()
				: (short) pdProductFinishingMethod.getNextSequenceColumnValue("PRODUCTFINISHINGMETHOD", "PRODUCT_ID", "SEQUENCENUMBER", product.getID()));
		pdProductFinishingMethod.create(pfm);
		return ok();
	}

	public GatewayResponseDTO deleteProductFinishingMethod(DeleteProductFinMethodDTO request) throws RestWebServicesException, ServerArchipelException {
		Product product = product(request.getProductCode());
		long finishingMethodID = servicesUtils.retrieveFinishingMethodFromRequest(request.getFinMethodCode(), true, false).getID();
		// The link must exist before it is removed, so an unlinked method raises an exception
		// instead of deleting nothing.
		if (!pdProductFinishingMethod.existsFinMethodSize(product.getID(), finishingMethodID)) {
			throw new RestPreconditionFailedException("FIN003", request.getFinMethodCode());
		}
		pdProductFinishingMethod.removeProductFinishingMethod(product.getID(), finishingMethodID);
		return ok();
	}

	// ---- product groups

	public PaginableList<ProductGroupDTO> getProductGroups(PaginationRequestParamDTO paginationInfo) throws ServerArchipelException {
		return pdProductRest.getProductGroups(paginationInfo, null);
	}

	public ProductGroupDTO getProductGroup(String productGroupCode) throws ServerArchipelException {
		// Uses the same one-record trick as getProductByCode, filtered by group code.
		PaginableList<ProductGroupDTO> list = pdProductRest.getProductGroups(first(), productGroupCode);
		return list.getResourceList().isEmpty() ? null : list.getResourceList().get(0);
	}

	public GatewayResponseDTO addProducGroup(ProductGroupDTO request) throws ServerArchipelException, RestWebServicesException {
		// The group code must be free.
		if (DbUtils.queryLong(-1, "select PRODUCTGROUP_ID from PRODUCTGROUP where CODE = ?", request.getCode()) >= 0) {
			throw new RestPreconditionFailedException("PGR004", request.getCode());
		}
		ProductGroup productGroup = new ProductGroup();
		productGroup.setCode(request.getCode());
		// Active defaults to true. setProductGroup only overrides it when the request carries a
		// value.
		productGroup.setActive(request.getActive() == null || request.getActive());
		setProductGroup(productGroup, request);
		// create returns the new group's id. The SQL-only columns are written after that, because
		// they update the new row.
		setProductGroupCodes(pdProductGroup.create(productGroup), request);
		return ok();
	}

	public GatewayResponseDTO modifyProductGroup(ProductGroupDTO request) throws ServerArchipelException, RestWebServicesException {
		// productGroupID throws for an unknown code. After that, the group is loaded, patched and
		// stored, and then its extra columns are written by id.
		ProductGroup productGroup = new ProductGroup(productGroupID(request.getCode()));
		pdProductGroup.load(productGroup);
		setProductGroup(productGroup, request);
		pdProductGroup.store(productGroup);
		setProductGroupCodes(productGroup.getID(), request);
		return ok();
	}

	/** Sets what the request carries (a PATCH leaves the rest as it is). */
	private void setProductGroup(ProductGroup productGroup, ProductGroupDTO request) throws ServerArchipelException, RestPreconditionFailedException {
		if (request.getDescription() != null) {
			setDescription(productGroup, request.getDescription());
		}
		if (request.getActive() != null) {
			productGroup.setActive(request.getActive());
		}
		if (request.getActivityCode() != null) {
			// An activity code must resolve to an existing ACTIVITY row before it is linked.
			long activityID = DbUtils.queryLong(-1, "select ACTIVITY_ID from ACTIVITY where CODE = ?", request.getActivityCode());
			if (activityID < 0) {
				throw new RestPreconditionFailedException("ACT001", request.getActivityCode());
			}
			productGroup.setActivity(new Activity(activityID));
		}
		if (request.getExcludeCorrShortages() != null) {
			// The two exclusion flags map onto setCorrectionShortages and
			// setCorrectionOverDeliveries as written, each only when sent.
			productGroup.setCorrectionShortages(request.getExcludeCorrShortages());
		}
		if (request.getExcludeCorrOrderDeliveries() != null) {
			productGroup.setCorrectionOverDeliveries(request.getExcludeCorrOrderDeliveries());
		}
	}

	/**
	 * Stores the turnover groups, the tax group (PRODUCTGROUPTAX) and the legacy code that the request
	 * carries; ProductGroup has no fields for them.
	 */
	private static void setProductGroupCodes(long productGroupID, ProductGroupDTO request) throws ServerArchipelException, RestPreconditionFailedException {
		// Each pair links a fixed column name to the code the request sent. The SQL below
		// concatenates only these literals, and a null code leaves its column as it is.
		String[][] turnoverGroups = { { "RENTTURNOVERGROUP_ID", request.getRentTurnoverGroupCode() },
				{ "WASHTURNOVERGROUP_ID", request.getWashTurnoverGroupCode() },
				{ "REPLACEMENTTURNOVERGROUP_ID", request.getReplacementTurnoverGroupCode() },
				{ "SALESTURNOVERGROUP_ID", request.getSalesTurnoverGroupCode() },
				{ "LOSSTURNOVERGROUP_ID", request.getLossTurnoverGroupCode() },
				{ "ADVANCETURNOVERGROUP_ID", request.getAdvanceTurnoverGroupCode() },
				{ "CORRECTIONSTURNOVERGROUP_ID", request.getCorrectionsTurnoverGroupCode() },
				{ "WASHCOGTURNOVERGROUP_ID", request.getWashCOGTurnoverGroupCode() } };
		for (String[] turnoverGroup : turnoverGroups) {
			if (turnoverGroup[1] != null) {
				// Codes are resolved and written one at a time, so an unknown code throws after
				// the earlier columns have already been updated.
				long turnoverGroupID = DbUtils.queryLong(-1, "select TURNOVERGROUP_ID from TURNOVERGROUP where CODE = ?", turnoverGroup[1]);
				if (turnoverGroupID < 0) {
					throw new RestPreconditionFailedException("TOG001", turnoverGroup[1]);
				}
				DbUtils.update("update PRODUCTGROUP set " + turnoverGroup[0] + " = ? where PRODUCTGROUP_ID = ?", turnoverGroupID, productGroupID);
			}
		}
		if (request.getLegacyCode() != null) {
			// The legacy code is written as sent, without any lookup.
			DbUtils.update("update PRODUCTGROUP set LEGACYPRODUCTGROUPCODE = ? where PRODUCTGROUP_ID = ?", request.getLegacyCode(), productGroupID);
		}
		if (request.getTaxGroupCode() != null) {
			long taxGroupID = DbUtils.queryLong(-1, "select TAXGROUP_ID from TAXGROUP where CODE = ?", request.getTaxGroupCode());
			if (taxGroupID < 0) {
				throw new RestPreconditionFailedException("TXG001", request.getTaxGroupCode());
			}
			// The tax link is replaced rather than added, so after the call the group has exactly
			// one PRODUCTGROUPTAX row.
			DbUtils.update("delete from PRODUCTGROUPTAX where PRODUCTGROUP_ID = ?", productGroupID);
			DbUtils.update("insert into PRODUCTGROUPTAX (PRODUCTGROUP_ID, TAXGROUP_ID) values (?, ?)", productGroupID, taxGroupID);
		}
	}

	private static long productGroupID(String productGroupCode) throws ServerArchipelException, RestPreconditionFailedException {
		// An unknown group code throws here, so callers always receive an existing id.
		long id = DbUtils.queryLong(-1, "select PRODUCTGROUP_ID from PRODUCTGROUP where CODE = ?", productGroupCode);
		if (id < 0) {
			throw new RestPreconditionFailedException("PGR001", productGroupCode);
		}
		return id;
	}
}
