/*
 * Reads product master data for REST callers with plain JDBC on the connection from Transaction,
 * and turns the result rows into DTOs. Five methods page products, product groups, sizes,
 * finishing methods and pack contents by keyset. Each binds the last timestamp and ID of the
 * previous page, asks for one row more than the page size, and returns the last row's key as the
 * next cursor. Three smart-search methods build SQL from fragments chosen by modules, settings and
 * filters, then bind placeholders in the exact order those fragments place them. Exceptions inside
 * each query's try block go to ExceptionHandlerServer.handleWithLogOnly, and the method still
 * returns what it has collected.
 */
package obvatia.dal.rest;

import obvatia.bl.ABSModules;
import obvatia.bl.product.Product;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.ProductDTO;
import obvatia.rest.client.entities.BusinessUnitResource;
import obvatia.rest.client.entities.ProductResource;
import obvatia.rest.gateway.dtos.EmblemSpecificationDTO;
import obvatia.rest.gateway.dtos.GetProductDTO;
import obvatia.rest.gateway.dtos.ImageTypeDTO;
import obvatia.rest.gateway.dtos.PackContentsDTO;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.rest.gateway.dtos.ProductFinMethodTypeDTO;
import obvatia.rest.gateway.dtos.ProductGroupDTO;
import obvatia.rest.gateway.dtos.ProductSizeTypeDTO;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * Every query method takes its connection from Transaction and passes only the result set and
 * statement to DbUtils.close, so the connection is left to the surrounding transaction.
 */
@Repository
public class PDProductRest implements IPersistenceDelegateBasic {

	/**
	 * Source of setting values and module flags. It feeds the pack-content rule in getProducts,
	 * the per-plant and internal-calculation branches of the product smart search, and the COG
	 * price-list restriction.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Returns one page of products ordered by (TIMESTAMP, PRODUCT_ID), optionally narrowed to one
	 * product code. To get the next page, the caller passes back the returned cursor and
	 * timestamp. A cursor of 0 in the result means no further row existed when this page was read.
	 */
	public PaginableList<GetProductDTO> getProducts(PaginationRequestParamDTO paginationInfo, final String productCode) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		final List<GetProductDTO> productList = new ArrayList<>();
		long productID = 0L;
		String timestamp = null;
		boolean hasNextPage = false;
		try {
			// Column order in this select list is the read order below, so adding or moving a
			// column shifts every later rs index. The inner join on PRODUCTGROUP drops products
			// without a group; all other joins are outer, so missing references come back as null
			// codes. Rows with a null TIMESTAMP never satisfy the WHERE comparisons, and for the
			// rest the NVL returns that timestamp, so the second column is the row's own
			// timestamp. The three scalar subqueries pick the modification group codes stored at
			// sequence numbers 1, 2 and 3.
			String sqlStatement = " select P.PRODUCT_ID,\r\n" //
					+ "        GREATEST(NVL(P.TIMESTAMP, ?), P.TIMESTAMP),\r\n" //
					+ "        P.CODE,\r\n" //
					+ "        PD.DESCRIPTION,\r\n" //
					+ "        PD.LONGDESCRIPTION,\r\n" //
					+ "        P.SHORTDESCRIPTION,\r\n" //
					+ "        P.ACTIVE,\r\n" //
					+ "        P.LEGACYPRODUCTCODE,\r\n" //
					+ "        P.EANNUMBER,\r\n" //
					+ "        RD.CODE,\r\n" //
					+ "        PG.CODE,\r\n" //
					+ "        WC.CODE,\r\n" //
					+ "        P.TYPEOFMERCHANDISE,\r\n" //
					+ "        C.CODE,\r\n" //
					+ "        F.CODE,\r\n" //
					+ "        WP.CODE,\r\n" //
					+ "        SP.SUPPLIERNUMBER,\r\n" //
					+ "        P.AUTOREPLACEMENT,\r\n" //
					+ "        P.MINIMUMTURNAROUND,\r\n" //
					+ "        TXG.CODE,\r\n" //
					+ "        P.INVOICECOLUMN,\r\n" //
					+ "        P.PACKINGSEQUENCE,\r\n" //
					+ "        P.VOLUMEUNITS,\r\n" //
					+ "        P.EXCHANGEMETHOD,\r\n" //
					+ "        FC.FINISHINGCODE,\r\n" //
					+ "        P.SOILCOUNTMETHOD,\r\n" //
					+ "        P.PUTUPTYPE,\r\n" //
					+ "        P.MAXWASHES,\r\n" //
					+ "        TS.CODE,\r\n" //
					+ "        P.RECORDPASSIVESTOCK,\r\n" //
					+ "        P.OCCUPANCYRELATED,\r\n" //
					+ "        P.UNIQUEPOOLITEM,\r\n" //
					+ "        ST.CODE,\r\n" //
					+ "        P.SPECIALSIZE,\r\n" //
					+ "        P.SQUAREMETERS,\r\n" //
					+ "        P.ALTERNATIVESIZERESERVATION,\r\n" //
					+ "        (select MG.CODE\r\n" //
					+ "           from PRODUCTMODIFICATIONGROUP PMG, MODIFICATIONGROUP MG\r\n" //
					+ "          where PMG.MODIFICATIONGROUP_ID = MG.MODIFICATIONGROUP_ID\r\n" //
					+ "            and PMG.SEQUENCENUMBER = 1\r\n" //
					+ "            and PMG.PRODUCT_ID = P.PRODUCT_ID) as MODIFICATIONGROUP1,\r\n" //
					+ "        (select MG.CODE\r\n" //
					+ "           from PRODUCTMODIFICATIONGROUP PMG, MODIFICATIONGROUP MG\r\n" //
					+ "          where PMG.MODIFICATIONGROUP_ID = MG.MODIFICATIONGROUP_ID\r\n" //
					+ "            and PMG.SEQUENCENUMBER = 2\r\n" //
					+ "            and PMG.PRODUCT_ID = P.PRODUCT_ID) as MODIFICATIONGROUP2,\r\n" //
					+ "        (select MG.CODE\r\n" //
					+ "           from PRODUCTMODIFICATIONGROUP PMG, MODIFICATIONGROUP MG\r\n" //
					+ "          where PMG.MODIFICATIONGROUP_ID = MG.MODIFICATIONGROUP_ID\r\n" //
					+ "            and PMG.SEQUENCENUMBER = 3\r\n" //
					+ "            and PMG.PRODUCT_ID = P.PRODUCT_ID) as MODIFICATIONGROUP3,\r\n" //
					+ "        P.THEORETICALWEIGHT,\r\n" //
					+ "        P.PACKTYPE,\r\n" //
					+ "        P.PACKINGAMOUNT,\r\n" //
					+ "        QG.CODE,\r\n" //
					+ "        P.FULFILLMENTGROUP,\r\n" //
					+ "        P.CONFIRMPRODUCTONPDA,\r\n" //
					+ "        P.PACKINGPRODUCTTYPE,\r\n" //
					+ "        P.ORPACKCONTENTSALLOWED,\r\n" //
					+ "        P.LOTNUMBERREQUIRED,\r\n" //
					+ "        POR.STERILE,\r\n" //
					+ "        EC.CODE,\r\n" //
					+ "        LL.CODE,\r\n" //
					+ "        POR.MINACTIVESTOCKLEVEL,\r\n" //
					+ "        PRK.RANKING,\r\n" //
					+ "        EP.EMBLEMTYPE,\r\n" //
					+ "        EPC.CODE,\r\n" //
					+ "        EPBC.CODE,\r\n" //
					+ "        EF.DESCRIPTION,\r\n" //
					+ "        IM.CODE,\r\n" //
					+ "        IMD.DESCRIPTION,\r\n" //
					+ "        IM.IMAGENAME,\r\n" //
					+ "        IM.IMAGE\r\n" //
					+ "   from PRODUCT P\r\n" //
					+ "   left outer join REGISTRATIONUNIT RD\r\n" //
					+ "     on RD.REGISTRATIONUNIT_ID = P.REGISTRATIONUNIT_ID\r\n" //
					+ "   left outer join COLOR C\r\n" //
					+ "     on C.COLOR_ID = P.COLOR_ID\r\n" //
					+ "   join PRODUCTGROUP PG\r\n" //
					+ "     on P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID\r\n" //
					+ "   left outer join FABRIC F\r\n" //
					+ "     on P.FABRIC_ID = F.FABRIC_ID\r\n" //
					+ "   left outer join WEIGHINGCATEGORY WC\r\n" //
					+ "     on P.WEIGHINGCATEGORY_ID = WC.WEIGHINGCATEGORY_ID\r\n" //
					+ "   left outer join WASHINGPROCESS WP\r\n" //
					+ "     on WP.WASHINGPROCESS_ID = P.WASHINGPROCESS_ID\r\n" //
					+ "   left outer join SUPPLIER SP\r\n" //
					+ "     on SP.SUPPLIER_ID = P.SUPPLIER_ID\r\n" //
					+ "   left outer join FINISHINGCODE FC\r\n" //
					+ "     on FC.FINISHINGCODE_ID = P.FINISHINGCODE_ID\r\n" //
					+ "   left outer join TREATMENTCHECKSCHEME TS\r\n" //
					+ "     on TS.TREATMENTCHECKSCHEME_ID = P.TREATMENTCHECKSCHEME_ID\r\n" //
					+ "   left outer join SIZETYPE ST\r\n" //
					+ "     on ST.SIZETYPE_ID = P.SIZETYPE_ID\r\n" //
					+ "   left outer join QUALITYGRADE QG\r\n" //
					+ "     on QG.QUALITYGRADE_ID = P.DEFAULTRETURNGRADE_ID\r\n" //
					+ "   left outer join IMAGE IM\r\n" //
					+ "     on IM.IMAGE_ID = P.IMAGE_ID\r\n" //
					+ "   left outer join PRODUCT_DESC PD\r\n" //
					+ "     on (PD.PRODUCT_ID = P.PRODUCT_ID and PD.LANGUAGE_ID = ?)\r\n" //
					+ "   left outer join EMBLEMPRODUCT EP\r\n" //
					+ "     on EP.PRODUCT_ID = P.PRODUCT_ID\r\n" //
					+ "   left outer join COLOR EPC\r\n" //
					+ "     on EP.TEXTCOLOR_ID = EPC.COLOR_ID\r\n" //
					+ "   left outer join COLOR EPBC\r\n" //
					+ "     on EP.BORDERCOLOR_ID = EPBC.COLOR_ID\r\n" //
					+ "   left outer join EMBLEMFONT EF\r\n" //
					+ "     on EP.EMBLEMFONT_ID = EF.EMBLEMFONT_ID\r\n" //
					+ "   left outer join IMAGE_DESC IMD\r\n" //
					+ "     on (IM.IMAGE_ID = IMD.IMAGE_ID and IMD.LANGUAGE_ID = ?)\r\n" //
					+ "   left outer join PRODUCTTAX PT\r\n" //
					+ "     on PT.PRODUCT_ID = P.PRODUCT_ID\r\n" //
					+ "   left outer join TAXGROUP TXG\r\n" //
					+ "     on PT.TAXGROUP_ID = TXG.TAXGROUP_ID\r\n" //
					+ "\t\tleft outer join PRODUCTORPACK POR\r\n" //
					+ "     on POR.PRODUCT_ID = P.PRODUCT_ID\r\n" //
					+ "   left outer join EXPIRATIONCODE EC\r\n" //
					+ "     on EC.EXPIRATIONCODE_ID = POR.EXPIRATIONCODE_ID\r\n" //
					+ "   left outer join TREATMENTTYPE TT\r\n" //
					+ "     on TT.TREATMENTTYPE_ID = POR.TREATMENTTYPE_ID\r\n" //
					+ "   left outer join LABELLAYOUT LL\r\n" //
					+ "     on LL.LABELLAYOUT_ID = POR.ASSEMBLYLABELLAYOUT_ID\r\n" //
					+ "   left outer join PRODUCTRANKING PRK\r\n" //
					+ "     on PRK.PRODUCTRANKING_ID = P.PRODUCTRANKING_ID\r\n" //
					+ "  where (P.TIMESTAMP > ? or\r\n"
					+ "        (P.TIMESTAMP = ? and P.PRODUCT_ID > ?))\r\n"
					+ (productCode != null ? " and P.CODE = ?\r\n" : "")
					+ "  order by P.TIMESTAMP, P.PRODUCT_ID asc\r\n" //
					+ "  fetch next ? ROWS only";

			// Placeholders are bound in text order: the minimum date for NVL, the language for
			// PRODUCT_DESC, the language for IMAGE_DESC, the last timestamp twice, the cursor ID,
			// the optional code, then the row limit. The code is bound only when the code filter
			// was added to the SQL, so the placeholder count still matches.
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;

			stmt.setDate(index++, ABSDateUtils.getABSMinDate());
			// Both description joins use the language of the session user's system profile, not
			// the session's current language that the size and finishing-method queries use.
			stmt.setLong(index++, getSession().getSysUserProfile().getLanguage().getID());
			stmt.setLong(index++, getSession().getSysUserProfile().getLanguage().getID());
			stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
			stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
			stmt.setLong(index++, paginationInfo.getCursor());
			if (productCode != null) {
				stmt.setString(index++, productCode);
			}
			// One extra row is requested so the next page can be detected without a count query.
			// With 50 requested, up to 51 rows come back: 50 become DTOs and the 51st only sets
			// hasNextPage.
			stmt.setInt(index, paginationInfo.getNrRecords() + 1);

			rs = stmt.executeQuery();
			// The size check runs before rs.next(), so the extra row is not consumed here and is
			// still there for the rs.next() after the loop.
			while (productList.size() < paginationInfo.getNrRecords() && rs.next()) {
				index = 1;
				// productID and timestamp are overwritten on every row, so after the loop they
				// hold the key of the last row put on the page, which becomes the next cursor.
				productID = rs.getLong(index++);
				// The timestamp is returned as the text form from LocalDateTime.toString, and the
				// caller echoes it back as the last timestamp.
				timestamp = rs.getTimestamp(index++).toLocalDateTime().toString();

				GetProductDTO productTypeDTO = new GetProductDTO();
				productTypeDTO.setCode(rs.getString(index++));
				productTypeDTO.setDescription(rs.getString(index++));
				productTypeDTO.setLongDescription(rs.getString(index++));
				productTypeDTO.setShortDescription(rs.getString(index++));
				// Flag columns map to true only for the exact string Y; null or any other value
				// gives false. JDBC numeric getters return 0 for SQL null, so a missing EAN,
				// supplier number or similar field reads as 0.
				productTypeDTO.setActive("Y".equals(rs.getString(index++)));
				productTypeDTO.setLegacyCode(rs.getString(index++));
				productTypeDTO.setEANNumber(rs.getLong(index++));
				productTypeDTO.setRegistrationUnitCode(rs.getString(index++));
				productTypeDTO.setProductGroupCode(rs.getString(index++));
				productTypeDTO.setWeighingCategoryCode(rs.getString(index++));
				productTypeDTO.setTypeOfMerchandize(rs.getInt(index++));
				productTypeDTO.setColorCode(rs.getString(index++));
				productTypeDTO.setFabricCode(rs.getString(index++));
				productTypeDTO.setWashingProcessCode(rs.getString(index++));
				productTypeDTO.setSupplierNumber(rs.getLong(index++));
				productTypeDTO.setAutoReplacement(rs.getFloat(index++));
				productTypeDTO.setMinimumTurnAround(rs.getFloat(index++));
				productTypeDTO.setTaxGroupCode(rs.getString(index++));
				productTypeDTO.setInvoiceColumn(rs.getInt(index++));
				productTypeDTO.setPackingSequence(rs.getLong(index++));
				productTypeDTO.setVolumeUnits(rs.getDouble(index++));
				productTypeDTO.setExchangeMethod(rs.getInt(index++));
				productTypeDTO.setFinishingCode(rs.getString(index++));
				productTypeDTO.setSoilCountMethod(rs.getInt(index++));
				productTypeDTO.setPutUpType(rs.getInt(index++));
				productTypeDTO.setMaxWashes(rs.getInt(index++));
				productTypeDTO.setTreatmentCheckSchemeCode(rs.getString(index++));
				productTypeDTO.setRecordPassiveStock("Y".equals(rs.getString(index++)));
				productTypeDTO.setOccupancyRelated("Y".equals(rs.getString(index++)));
				productTypeDTO.setUniquePoolAllowed("Y".equals(rs.getString(index++)));
				productTypeDTO.setSizeTypeCode(rs.getString(index++));
				productTypeDTO.setSpecialSizeAllowed("Y".equals(rs.getString(index++)));
				productTypeDTO.setSquareMeters(rs.getFloat(index++));
				productTypeDTO.setAlternativeSizeReservation("Y".equals(rs.getString(index++)));
				productTypeDTO.setModificationGroup1Code(rs.getString(index++));
				productTypeDTO.setModificationGroup2Code(rs.getString(index++));
				productTypeDTO.setModificationGroup3Code(rs.getString(index++));
				productTypeDTO.setWeight(rs.getFloat(index++));
				productTypeDTO.setPackType(rs.getInt(index++));
				productTypeDTO.setPackingAmount(rs.getLong(index++));
				productTypeDTO.setReturnGradeCode(rs.getString(index++));
				productTypeDTO.setFulfillmentGroup(rs.getLong(index++));
				productTypeDTO.setConfirmProductOnPDA(rs.getInt(index++));
				productTypeDTO.setPackingProductType(rs.getInt(index++));
				productTypeDTO.setOrPackContentAllowed(rs.getInt(index++));
				productTypeDTO.setLotNumberRequired("Y".equals(rs.getString(index++)));
				// STERILE comes from the outer-joined PRODUCTORPACK row. Without such a row getInt
				// returns 0, and the product reads as not sterile.
				productTypeDTO.setSterile(rs.getInt(index++) == 1);
				productTypeDTO.setExpirationCode(rs.getString(index++));
				productTypeDTO.setOrPackLabelLayoutCode(rs.getString(index++));
				productTypeDTO.setMinActiveStockLevel(rs.getInt(index++));
				// The setting is read again for every row, from the plant of the session's current
				// business unit. Neither this line nor the next reads a column, so index still
				// points at the ranking column.
				boolean allowPackContents = systemSettingsAndModulesMgr.getBooleanSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "ALLOWPACKSASCONTENTS");
				// Derived, not read. It is true only when pack type is 2, ALLOWPACKSASCONTENTS is
				// on, and the pack-content value is 1 or 2. Pack type 2 with value 3 gives false,
				// as does any pack type other than 2. It must follow the setters for pack type and
				// pack-content value, because it reads them back from the DTO.
				productTypeDTO.setAllowOrPackAsPackContent(productTypeDTO.getPackType() == 2 && allowPackContents && (productTypeDTO.getOrPackContentAllowed() == 2 || productTypeDTO.getOrPackContentAllowed() == 1));

				// Product ranking.
				productTypeDTO.setProductRankingCode(rs.getString(index++));

				// Emblem specification
				int emblemType = rs.getInt(index++);
				// wasNull refers to the EMBLEMTYPE just read. A null type means no EMBLEMPRODUCT
				// row, so no emblem DTO is attached.
				if (!rs.wasNull()) {
					EmblemSpecificationDTO emblemSpecificationDTO = new EmblemSpecificationDTO();
					emblemSpecificationDTO.setEmblemType(emblemType);
					emblemSpecificationDTO.setTextColorCode(rs.getString(index++));
					emblemSpecificationDTO.setBorderColorCode(rs.getString(index++));
					emblemSpecificationDTO.setEmblemFontDescription(rs.getString(index++));
					productTypeDTO.setEmblemSpecification(emblemSpecificationDTO);
				} else {
					// Skips the text color, border color and font columns so that index lands on
					// IM.CODE on both branches.
					index += 3; // NOSONAR
				}

				// Image specification
				String imageCode = rs.getString(index++);
				// A null IM.CODE means no image row. These are the last columns, so this branch
				// needs no skip.
				if (!rs.wasNull()) { 
					ImageTypeDTO imageTypeDTO = new ImageTypeDTO();
					imageTypeDTO.setImageCode(imageCode);
					imageTypeDTO.setImageDescription(rs.getString(index++));
					imageTypeDTO.setImageName(rs.getString(index++));
					// The image bytes are stored in the DTO as Base64 text, so a 3-byte image
					// becomes 4 characters.
					imageTypeDTO.setImage(Base64.getEncoder().encodeToString(rs.getBytes(index)));
					productTypeDTO.setImageType(imageTypeDTO);
				}
				
				
				productList.add(productTypeDTO);
			}

			// True only if the extra row exists. If an exception was thrown earlier, this line is
			// skipped and hasNextPage stays false.
			hasNextPage = rs.next();
		} catch (Exception e) {
			// The exception is handed to the handler and not rethrown, so a failure returns the
			// rows built so far with a cursor of 0.
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		} finally {
			DbUtils.close(rs, stmt);
		}
		// The cursor is 0 when there is no next page. The timestamp is still that of the last row
		// read, and null when the page is empty.
		return new PaginableList<>(productList, hasNextPage ? productID : 0, timestamp);
	}

	/**
	 * Pages product groups keyed on (TIMESTAMP, PRODUCTGROUP_ID), optionally for one group code,
	 * with the same over-fetch and cursor rules as getProducts. Here productID holds a product
	 * group ID.
	 */
	public PaginableList<ProductGroupDTO> getProductGroups(PaginationRequestParamDTO paginationInfo, final String productGroupCode) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		final List<ProductGroupDTO> productGroupList = new ArrayList<>();
		long productID = 0L;
		String timestamp = null;
		boolean hasNextPage = false;
		try {
			// The tax group code is returned only when the tax group's country has DEFINETAX =
			// 'Y'; otherwise the CASE yields null. Each of the eight TURNOVERGROUP aliases joins a
			// different PRODUCTGROUP column, and their order in the select list matches the
			// setters below. The query has a single language placeholder, so binding has one fewer
			// step than in getProducts.
			String sqlStatement = "select PG.PRODUCTGROUP_ID,\r\n" //
					+ "       GREATEST(NVL(PG.TIMESTAMP, ?), PG.TIMESTAMP),\r\n" //
					+ "       PG.CODE,\r\n" //
					+ "       PGD.DESCRIPTION,\r\n" //
					+ "       PG.ACTIVE,\r\n" //
					+ "       AC.CODE,\r\n" //
					+ "       (case\r\n" //
					+ "         when CT.DEFINETAX = 'Y' then\r\n" //
					+ "          TG.CODE\r\n" //
					+ "         else\r\n" //
					+ "          null\r\n" //
					+ "       end) as TAXGROUPCODE,\r\n" //
					+ "       TGRENT.CODE,\r\n" //
					+ "       TGWASH.CODE,\r\n" //
					+ "       TGREPL.CODE,\r\n" //
					+ "       TGSALES.CODE,\r\n" //
					+ "       TGLOSS.CODE,\r\n" //
					+ "       TGADVANCE.CODE,\r\n" //
					+ "       TGCORRECTION.CODE,\r\n" //
					+ "       TGWASHCOG.CODE,\r\n" //
					+ "       PG.EXCLUDECORRSHORTAGES,\r\n" //
					+ "       PG.EXCLUDECORROVERDELIVERIES,\r\n" //
					+ "       PG.LEGACYPRODUCTGROUPCODE\r\n" //
					+ "  from PRODUCTGROUP PG\r\n" //
					+ "  left outer join PRODUCTGROUP_DESC PGD\r\n" //
					+ "    on (PG.PRODUCTGROUP_ID = PGD.PRODUCTGROUP_ID and PGD.LANGUAGE_ID = ?)\r\n" //
					+ "  left outer join ACTIVITY AC\r\n" //
					+ "    on PG.ACTIVITY_ID = AC.ACTIVITY_ID\r\n" //
					+ "  left outer join PRODUCTGROUPTAX PGT\r\n" //
					+ "    on PG.PRODUCTGROUP_ID = PGT.PRODUCTGROUP_ID\r\n" //
					+ "  left outer join TAXGROUP TG\r\n" //
					+ "    on PGT.TAXGROUP_ID = TG.TAXGROUP_ID\r\n" //
					+ "  left outer join COUNTRY CT\r\n" //
					+ "    on TG.COUNTRY_ID = CT.COUNTRY_ID\r\n" //
					+ "  left outer join TURNOVERGROUP TGRENT\r\n" //
					+ "    on PG.RENTTURNOVERGROUP_ID = TGRENT.TURNOVERGROUP_ID\r\n" //
					+ "  left outer join TURNOVERGROUP TGWASH\r\n" //
					+ "    on PG.WASHTURNOVERGROUP_ID = TGWASH.TURNOVERGROUP_ID\r\n" //
					+ "  left outer join TURNOVERGROUP TGREPL\r\n" //
					+ "    on PG.REPLACEMENTTURNOVERGROUP_ID = TGREPL.TURNOVERGROUP_ID\r\n" //
					+ "  left outer join TURNOVERGROUP TGSALES\r\n" //
					+ "    on PG.SALESTURNOVERGROUP_ID = TGSALES.TURNOVERGROUP_ID\r\n" //
					+ "  left outer join TURNOVERGROUP TGLOSS\r\n" //
					+ "    on PG.LOSSTURNOVERGROUP_ID = TGLOSS.TURNOVERGROUP_ID\r\n" //
					+ "  left outer join TURNOVERGROUP TGADVANCE\r\n" //
					+ "    on PG.ADVANCETURNOVERGROUP_ID = TGADVANCE.TURNOVERGROUP_ID\r\n" //
					+ "  left outer join TURNOVERGROUP TGCORRECTION\r\n" //
					+ "    on PG.CORRECTIONSTURNOVERGROUP_ID = TGCORRECTION.TURNOVERGROUP_ID\r\n" //
					+ "  left outer join TURNOVERGROUP TGWASHCOG\r\n" //
					+ "    on PG.WASHCOGTURNOVERGROUP_ID = TGWASHCOG.TURNOVERGROUP_ID\r\n" //
					+ "  where (PG.TIMESTAMP > ? or\r\n" //
					+ "        (PG.TIMESTAMP = ? and PG.PRODUCTGROUP_ID > ?))\r\n" //
					+ (productGroupCode != null ? " and PG.CODE = ?\r\n" : "")
					+ " order by PG.TIMESTAMP, PG.PRODUCTGROUP_ID asc\r\n" //
					+ " fetch next ? ROWS only";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;

			stmt.setDate(index++, ABSDateUtils.getABSMinDate());
			// The language is taken from the session user's system profile, as in getProducts.
			stmt.setLong(index++, getSession().getSysUserProfile().getLanguage().getID());
			stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
			stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
			stmt.setLong(index++, paginationInfo.getCursor());
			if (productGroupCode != null) {
				stmt.setString(index++, productGroupCode);
			}
			// The row limit is the page size plus one, so the extra row can signal a next page.
			stmt.setInt(index, paginationInfo.getNrRecords() + 1);

			rs = stmt.executeQuery();
			while (productGroupList.size() < paginationInfo.getNrRecords() && rs.next()) {
				index = 1;
				productID = rs.getLong(index++);
				timestamp = rs.getTimestamp(index++).toLocalDateTime().toString();

				ProductGroupDTO productGroupDTO = new ProductGroupDTO();
				productGroupDTO.setCode(rs.getString(index++));
				productGroupDTO.setDescription(rs.getString(index++));
				productGroupDTO.setActive("Y".equals(rs.getString(index++)));
				productGroupDTO.setActivityCode(rs.getString(index++));
				productGroupDTO.setTaxGroupCode(rs.getString(index++));
				productGroupDTO.setRentTurnoverGroupCode(rs.getString(index++));
				productGroupDTO.setWashTurnoverGroupCode(rs.getString(index++));
				productGroupDTO.setReplacementTurnoverGroupCode(rs.getString(index++));
				productGroupDTO.setSalesTurnoverGroupCode(rs.getString(index++));
				productGroupDTO.setLossTurnoverGroupCode(rs.getString(index++));
				productGroupDTO.setAdvanceTurnoverGroupCode(rs.getString(index++));
				productGroupDTO.setCorrectionsTurnoverGroupCode(rs.getString(index++));
				productGroupDTO.setWashCOGTurnoverGroupCode(rs.getString(index++));
				
				// Both exclusion flags are true only for the exact string Y.
				productGroupDTO.setExcludeCorrShortages("Y".equals(rs.getString(index++)));
				productGroupDTO.setExcludeCorrOrderDeliveries("Y".equals(rs.getString(index++)));
				productGroupDTO.setLegacyCode(rs.getString(index++));
				
				productGroupList.add(productGroupDTO);
			}

			// Reads the extra row to decide whether the cursor is returned.
			hasNextPage = rs.next();
		} catch (Exception e) {
			// The exception is only handed to the handler, so the caller gets the partial list
			// with a cursor of 0.
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		} finally {
			DbUtils.close(rs, stmt);
		}
		return new PaginableList<>(productGroupList, hasNextPage ? productID : 0, timestamp);
	}

	/**
	 * Pages the sizes of one product, identified by its code, keyed on (PRODUCTSIZE.TIMESTAMP,
	 * SIZEDEFINITION_ID).
	 */
	public PaginableList<ProductSizeTypeDTO> getProductSizes(PaginationRequestParamDTO paginationInfo, String productCode, Boolean onlyActive) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		final List<ProductSizeTypeDTO> productSizeList = new ArrayList<>();
		long sizeID = 0L;
		String timestamp = null;
		boolean hasNextPage = false;
		// A null onlyActive counts as false, so inactive sizes are returned too.
		boolean showOnlyActive = onlyActive != null?  onlyActive : false;
		try {
			// The description comes from a scalar subquery in the session's current language, so a
			// size without a translation still appears, with a null description. The ACTIVE filter
			// is appended as literal SQL, not as a placeholder, so the bind order below does not
			// change with onlyActive.
			String sqlStatement="select PS.SIZEDEFINITION_ID,\r\n" //
					+ "       GREATEST(NVL(PS.TIMESTAMP, ?), PS.TIMESTAMP),\r\n" //
					+ "       SD.CODE,\r\n" //
					+ "       PS.SPECIALSIZE,\r\n" //
					+ "       PS.SQUAREMETERS,\r\n" //
					+ "       PS.PACKINGAMOUNT,\r\n" //
					+ "       PS.THEORETICALWEIGHT,\r\n" //
					+ "       (select SDD.DESCRIPTION\r\n" //
					+ "          from SIZEDEFINITION_DESC SDD\r\n" //
					+ "         where SDD.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\r\n" //
					+ "           and SDD.LANGUAGE_ID = ?),\r\n" //
					+ "       PS.SEQUENCENUMBER, PS.ACTIVE\r\n" //
					+ "  from PRODUCTSIZE PS\r\n" //
					+ "  join PRODUCT P\r\n" //
					+ "    on PS.PRODUCT_ID = P.PRODUCT_ID\r\n" //
					+ "  join SIZEDEFINITION SD\r\n" //
					+ "    on PS.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\r\n" //
					+ " where P.CODE = ?\r\n" //
					+ "   and (PS.TIMESTAMP > ? or (PS.TIMESTAMP = ? and PS.SIZEDEFINITION_ID > ?))\r\n" //
					+ (showOnlyActive ? " and PS.ACTIVE = 'Y'"  : "") //
					+ " order by PS.TIMESTAMP, PS.SIZEDEFINITION_ID asc\r\n" //
					+ " fetch next ? ROWS only";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;

			stmt.setDate(index++, ABSDateUtils.getABSMinDate());
			// Uses the session's current language, unlike the product and product-group queries.
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			// The product code is always bound; with a null code the equality P.CODE = ? matches
			// no row.
			stmt.setString(index++, productCode);
			stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
			stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
			stmt.setLong(index++, paginationInfo.getCursor());
			stmt.setInt(index, paginationInfo.getNrRecords() + 1);

			rs = stmt.executeQuery();
			while (productSizeList.size() < paginationInfo.getNrRecords() && rs.next()) {
				index = 1;
				sizeID = rs.getLong(index++);
				timestamp = rs.getTimestamp(index++).toLocalDateTime().toString();

				ProductSizeTypeDTO productSize = new ProductSizeTypeDTO();
				productSize.setCode(rs.getString(index++));
				productSize.setSpecialSize("Y".equals(rs.getString(index++)));
				productSize.setSquareMeters(rs.getFloat(index++));
				productSize.setPackingAmount(rs.getLong(index++));
				productSize.setTheoreticalWeight(rs.getFloat(index++));
				productSize.setDescription(rs.getString(index++));
				productSize.setSequenceNumber(rs.getInt(index++));
				// Last column, so index is not incremented.
				productSize.setActive("Y".equals(rs.getString(index)));

				productSizeList.add(productSize);
			}

			hasNextPage = rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		} finally {
			DbUtils.close(rs, stmt);
		}
		// The cursor holds the SIZEDEFINITION_ID of the last size on the page.
		return new PaginableList<>(productSizeList, hasNextPage ? sizeID : 0, timestamp);
	}

	/**
	 * Pages the finishing methods linked to one product code, keyed on
	 * (PRODUCTFINISHINGMETHOD.TIMESTAMP, FINISHINGMETHOD_ID). productGroupList here holds
	 * finishing-method DTOs.
	 */
	public PaginableList<ProductFinMethodTypeDTO> getProductFinishingMethods(PaginationRequestParamDTO paginationInfo, String productCode) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		final List<ProductFinMethodTypeDTO> productGroupList = new ArrayList<>();
		long finishingMethodID = 0L;
		String timestamp = null;
		boolean hasNextPage = false;
		try {
			// The timestamp comes from the link row PFM, while the ID tie-breaker comes from FM.
			// The WHERE comparison and the ORDER BY use the same pair, so each page resumes
			// exactly after the previous one.
			String sqlStatement="select FM.FINISHINGMETHOD_ID,\r\n" //
					+ "       GREATEST(NVL(PFM.TIMESTAMP, ?), PFM.TIMESTAMP),\r\n" //
					+ "       FM.CODE,\r\n" //
					+ "       (select FMD.DESCRIPTION\r\n" //
					+ "          from FINISHINGMETHOD_DESC FMD\r\n" //
					+ "         where FMD.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID\r\n" //
					+ "           and FMD.LANGUAGE_ID = ?)\r\n" //
					+ "  from PRODUCTFINISHINGMETHOD PFM\r\n" //
					+ "  join PRODUCT P\r\n" //
					+ "    on P.PRODUCT_ID = PFM.PRODUCT_ID\r\n" //
					+ "  join FINISHINGMETHOD FM\r\n" //
					+ "    on FM.FINISHINGMETHOD_ID = PFM.FINISHINGMETHOD_ID\r\n" //
					+ " where P.CODE = ?\r\n" //
					+ "   and (PFM.TIMESTAMP > ? or\r\n" //
					+ "       (PFM.TIMESTAMP = ? and FM.FINISHINGMETHOD_ID > ?))\r\n" //
					+ " order by PFM.TIMESTAMP, FM.FINISHINGMETHOD_ID asc\r\n" //
					+ " fetch next ? ROWS only";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;

			stmt.setDate(index++, ABSDateUtils.getABSMinDate());
			// The description subquery uses the session's current language.
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setString(index++, productCode);
			stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
			stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
			stmt.setLong(index++, paginationInfo.getCursor());
			stmt.setInt(index, paginationInfo.getNrRecords() + 1);

			rs = stmt.executeQuery();
			while (productGroupList.size() < paginationInfo.getNrRecords() && rs.next()) {
				index = 1;
				finishingMethodID = rs.getLong(index++);
				timestamp = rs.getTimestamp(index++).toLocalDateTime().toString();

				ProductFinMethodTypeDTO productFM = new ProductFinMethodTypeDTO();
				productFM.setCode(rs.getString(index++));
				// Last column, read without increment.
				productFM.setDescription(rs.getString(index));

				productGroupList.add(productFM);
			}

			hasNextPage = rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		} finally {
			DbUtils.close(rs, stmt);
		}
		// The cursor holds the FINISHINGMETHOD_ID of the last row read.
		return new PaginableList<>(productGroupList, hasNextPage ? finishingMethodID : 0, timestamp);
	}

	/**
	 * Pages the contents of the pack with the given code. Rows are keyed on
	 * (PACKCONTENTS.TIMESTAMP, PACKCONTENTS_ID). There is no language placeholder, so the
	 * code is bound second.
	 */
	public PaginableList<PackContentsDTO> getPackContents(PaginationRequestParamDTO paginationInfo, String productCode) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		final List<PackContentsDTO> packContentsList = new ArrayList<>();
		long productID = 0L;
		String timestamp = null;
		boolean hasNextPage = false;
		try {
			// PRODUCT is joined twice: PK is the pack matched by the code parameter, and P is each
			// content product, whose code is returned. Inner joins on size definition and
			// finishing method drop content rows that lack either.
			String sqlStatement="select PC.PACKCONTENTS_ID,\r\n" //
					+ "       GREATEST(NVL(PC.TIMESTAMP, ?), PC.TIMESTAMP),\r\n" //
					+ "       P.CODE,\r\n" //
					+ "       SD.CODE,\r\n" //
					+ "       FM.CODE,\r\n" //
					+ "       PC.AMOUNT,\r\n" //
					+ "       PC.LOCATION,\r\n" //
					+ "       PC.REMARK\r\n" //
					+ "  from PACKCONTENTS PC\r\n" //
					+ "  join PRODUCT PK\r\n" //
					+ "    on PC.PACK_ID = PK.PRODUCT_ID\r\n" //
					+ "  join PRODUCT P\r\n" //
					+ "    on PC.PRODUCT_ID = P.PRODUCT_ID\r\n" //
					+ "  join SIZEDEFINITION SD\r\n" //
					+ "    on PC.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\r\n" //
					+ "  join FINISHINGMETHOD FM\r\n" //
					+ "    on PC.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID\r\n" //
					+ " where PK.CODE = ?\r\n" //
					+ "   and (PC.TIMESTAMP > ? or (PC.TIMESTAMP = ? and PC.PACKCONTENTS_ID > ?))\r\n" //
					+ " order by PC.TIMESTAMP, PC.PACKCONTENTS_ID asc\r\n" //
					+ " fetch next ? ROWS only";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;

			stmt.setDate(index++, ABSDateUtils.getABSMinDate());
			stmt.setString(index++, productCode);
			stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
			stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
			stmt.setLong(index++, paginationInfo.getCursor());
			stmt.setInt(index, paginationInfo.getNrRecords() + 1);

			rs = stmt.executeQuery();
			while (packContentsList.size() < paginationInfo.getNrRecords() && rs.next()) {
				index = 1;
				productID = rs.getLong(index++);
				timestamp = rs.getTimestamp(index++).toLocalDateTime().toString();

				PackContentsDTO packContentsDTO = new PackContentsDTO();
				packContentsDTO.setContentsProductCode(rs.getString(index++));
				packContentsDTO.setContentsSizeCode(rs.getString(index++));
				packContentsDTO.setContentsFinMethodCode(rs.getString(index++));
				// The AMOUNT column is read as an int into the quantity.
				packContentsDTO.setQuantity(rs.getInt(index++));
				packContentsDTO.setLocation(rs.getString(index++));
				packContentsDTO.setRemark(rs.getString(index));

				packContentsList.add(packContentsDTO);
			}

			hasNextPage = rs.next();
		} catch (Exception e) {
			// The exception is only handed to the handler, so a failure returns the rows read so
			// far with a cursor of 0.
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		} finally {
			DbUtils.close(rs, stmt);
		}
		// The cursor holds a PACKCONTENTS_ID, although the variable is named productID.
		return new PaginableList<>(packContentsList, hasNextPage ? productID : 0, timestamp);
	}

	/**
	 * Used both when building the SQL and when binding, so the plant join and its PLANT_ID
	 * placeholder appear together or not at all. With the module present and setting 3 it gives
	 * true; with setting 1, or without the module, it gives false.
	 */
	private static boolean shouldFilterProductsPerPlant(boolean hasMultiPlantSettingsModule, int addProductPerPlantValue) {
		return hasMultiPlantSettingsModule && (addProductPerPlantValue == 2 || addProductPerPlantValue == 3);
	}

	/**
	 * Returns one page of active products whose code or description contains searchValue, ranked
	 * by LIKELINESS and then by code. attributes is only checked for emptiness. An empty list or
	 * an empty search value returns an empty list without a query.
	 */
	public List<Product> getCollectionForSmartSearch(List<String> attributes, String searchValue, int fetchSize, int pageNumber, Map<String, String> filters) throws ServerArchipelException {
		if (ABSCollectionsUtils.isEmpty(attributes) || ABSStringUtils.isEmpty(searchValue)) {
			return new ArrayList<>();
		}

		final Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		final List<Product> result = new ArrayList<>();
		String sqlStatement = "";

		long packingNoteID;
		int delNoteAllowAddProducts;

		// Parsed before the try block, so a non-numeric packingNoteID throws NumberFormatException
		// to the caller. A missing one becomes -1, which turns the packing-note restriction off.
		packingNoteID = Long.parseLong(filters.getOrDefault("packingNoteID", "-1"));
		delNoteAllowAddProducts = getSession().getWorkstation().getDelNoteAllowAddProducts();

		final boolean hasMultiPlantSettingsModule = systemSettingsAndModulesMgr.hasModule(ABSModules.MULTIPLANTSETTINGS);
		final int addProductPerPlantValue = systemSettingsAndModulesMgr.getIntSettingValue("ADDPRODUCTPERPLANT");

		// The fragments must be joined in this order. First comes the optional WITH PNINFO clause
		// with the inner select, then the joins that refer to PNINFO, then the plant join, then
		// the WHERE that closes the FILTERED_PRODUCTS subquery.
		sqlStatement += getSqlStringPackingNoteSmartSearch(packingNoteID, delNoteAllowAddProducts)
				+ getSqlStringJoinActivitiesSmartSearch(packingNoteID, delNoteAllowAddProducts)
				+ getSqlStringJoinPlantProductSettingsSmartSearch(hasMultiPlantSettingsModule, addProductPerPlantValue)
				+ "         where P.ACTIVE = 'Y'\r\n" //
				+ "           and P.TYPEOFMERCHANDISE <> ?\r\n" //
				+ "           and (LOWER(P.CODE) like '%' || ? || '%' or\r\n" //
				+ "               LOWER(PD.DESCRIPTION) like '%' || ? || '%')) FILTERED_PRODUCTS\r\n" //
				+ " order by FILTERED_PRODUCTS.LIKELINESS,\r\n"
				+ "          FILTERED_PRODUCTS.CODE OFFSET ? ROWS\r\n" //
				+ " fetch next ? ROWS only";

		try {
			stmt = conn.prepareStatement(sqlStatement);

			int index = 1;

			// The PNINFO clause is the first text in the statement, so its packing-note ID is
			// bound first, under the same condition that added the clause.
			if (packingNoteID > 0 && delNoteAllowAddProducts == 1) {
				stmt.setLong(index++, packingNoteID);
			}
			// Extra indexes for like profile.
			String searchValueLowerCase = searchValue.toLowerCase();
			// The seven LIKELINESS placeholders, in order: exact code, exact description, code
			// ends with, code starts with, description starts with, description ends with,
			// description contains.
			stmt.setString(index++, searchValueLowerCase);
			stmt.setString(index++, searchValueLowerCase);
			stmt.setString(index++, searchValueLowerCase);

			stmt.setString(index++, searchValueLowerCase);
			stmt.setString(index++, searchValueLowerCase);
			stmt.setString(index++, searchValueLowerCase);
			stmt.setString(index++, searchValueLowerCase);

			// The language for the PRODUCT_DESC join comes after the CASE placeholders because the
			// join follows the select list.
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			
			if (shouldFilterProductsPerPlant(hasMultiPlantSettingsModule, addProductPerPlantValue)) {
				stmt.setLong(index++, getSession().getCurrentPlantID());
			}
			// Binds 5 to TYPEOFMERCHANDISE <> ?, which excludes products of that type.
			stmt.setInt(index++, 5);
			// The two WHERE filters are code contains and description contains. The value is not
			// escaped, so % and _ in the search text act as LIKE wildcards.
			stmt.setString(index++, searchValueLowerCase);
			stmt.setString(index++, searchValueLowerCase);
			// The offset comes from a 1-based page number: page 3 with 20 rows per page skips 40
			// rows and returns rows 41 to 60.
			stmt.setInt(index++, (pageNumber - 1) * fetchSize);
			stmt.setInt(index, fetchSize);

			rs = stmt.executeQuery();

			while (rs.next()) {
				index = 1;

				// Only three columns are read. The description may be null because PRODUCT_DESC is
				// outer-joined.
				final Product product = new Product(rs.getLong(index++));

				product.setCode(rs.getString(index++));
				product.setDescription(rs.getString(index));

				result.add(product);
			}
		} catch (Exception e) {
			// The handler receives the exception message, and the list built so far is returned.
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		} finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	}

	/**
	 * Returns the plant-settings join only when shouldFilterProductsPerPlant holds. Results are
	 * then limited to products with an active PLANTPRODUCTSETTINGS row for the plant bound later.
	 */
	private static String getSqlStringJoinPlantProductSettingsSmartSearch(boolean hasMultiPlantSettingsModule, int addProductPerPlantValue) {
		if (shouldFilterProductsPerPlant(hasMultiPlantSettingsModule, addProductPerPlantValue)) {
			return "          join PLANTPRODUCTSETTINGS PPS\r\n" //
					+ "            on PPS.PRODUCT_ID = P.PRODUCT_ID\r\n" //
					+ "           and PPS.ACTIVE = 'Y'\r\n" //
					+ "           and PPS.PLANT_ID = ?\r\n";
		}
		return "";
	}

	/**
	 * Adds joins that keep only products whose product group's activity is active, offered by the
	 * packing note's processing business unit and held by the note's customer. These joins refer
	 * to PNINFO, which exists only when getSqlStringPackingNoteSmartSearch added the WITH clause,
	 * so both conditions must stay identical.
	 */
	private String getSqlStringJoinActivitiesSmartSearch(long packingNoteID, int delNoteAllowAddProducts) {
		StringBuilder sql = new StringBuilder("");
		if (packingNoteID > 0 && delNoteAllowAddProducts == 1) {
			sql.append("          join PRODUCTGROUP PG\r\n"
					+ "            on PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID\r\n"
					+ "          join ACTIVITY A\r\n"
					+ "            on A.ACTIVITY_ID = PG.ACTIVITY_ID\r\n"
					+ "           and A.ACTIVE = 'Y'\r\n"
					+ "          join BUSINESSUNITACTIVITIES BUA\r\n"
					+ "            on BUA.ACTIVITY_ID = PG.ACTIVITY_ID\r\n"
					+ "           and BUA.BUSINESSUNIT_ID =\r\n"
					+ "               (select PROCESSBUSINESSUNIT_ID from PNINFO)\r\n");

			// With INTERNALCALC, a customer activity matches either on both the processing and
			// invoice business units, or on the internal processing business unit alone. Without
			// it, both the processing and invoice units must match.
			if (systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC)) {
				sql.append("          join CUSTOMERACTIVITIES CA\r\n"
						+ "            on CA.CUSTOMER_ID = (select CUSTOMER_ID from PNINFO)\r\n"
						+ "           and CA.ACTIVITY_ID = PG.ACTIVITY_ID\r\n"
						+ "           and ((CA.PROCESSBUSINESSUNIT_ID =\r\n"
						+ "               (select PROCESSBUSINESSUNIT_ID from PNINFO) and\r\n"
						+ "               CA.INVOICEBUSINESSUNIT_ID =\r\n"
						+ "               (select INVOICEBUSINESSUNIT_ID from PNINFO)) or\r\n"
						+ "               CA.INTERNALPROCESSINGBU_ID =\r\n"
						+ "               (select INTERNALPROCESSINGBU_ID from PNINFO))\r\n");
			} else {
				sql.append("          join CUSTOMERACTIVITIES CA\r\n"
						+ "            on CA.CUSTOMER_ID = (select CUSTOMER_ID from PNINFO)\r\n"
						+ "           and CA.ACTIVITY_ID = PG.ACTIVITY_ID\r\n"
						+ "           and CA.PROCESSBUSINESSUNIT_ID =\r\n"
						+ "               (select PROCESSBUSINESSUNIT_ID from PNINFO)\r\n"
						+ "           and CA.INVOICEBUSINESSUNIT_ID =\r\n"
						+ "               (select INVOICEBUSINESSUNIT_ID from PNINFO)\r\n");
			}
		}
		return sql.toString();
	}

	/**
	 * Builds the head of the smart-search query: an inner select ranking each product by the first
	 * matching CASE branch, 1 to 6, with 9 as fallback. For search text shirt, code SHIRT ranks 1,
	 * a longer code ending in shirt ranks 3, and a description starting with shirt ranks 4. Code
	 * ASHIRTB with no matching description ranks 9 but still passes the outer contains filter.
	 */
	private static String getSqlStringPackingNoteSmartSearch(long packingNoteID, int delNoteAllowAddProducts) {
		String sqlStatement = "select FILTERED_PRODUCTS.PRODUCT_ID,\r\n" //
				+ "       FILTERED_PRODUCTS.CODE,\r\n" //
				+ "       FILTERED_PRODUCTS.DESCRIPTION\r\n" //
				+ "  from (select P.PRODUCT_ID,\r\n" //
				+ "               P.CODE,\r\n" //
				+ "               PD.DESCRIPTION,\r\n" //
				+ "               case\r\n" //
				+ "                 when LOWER(P.CODE) = ? then\r\n" //
				+ "                  1\r\n" //
				+ "                 when LOWER(PD.DESCRIPTION) = ? then\r\n" //
				+ "                  2\r\n" //
				+ "                 when LOWER(P.CODE) like '%' || ? or\r\n" //
				+ "                      LOWER(P.CODE) like ? || '%' then\r\n" //
				+ "                  3\r\n" //
				+ "                 when LOWER(PD.DESCRIPTION) like ? || '%' then\r\n" //
				+ "                  4\r\n" //
				+ "                 when LOWER(PD.DESCRIPTION) like '%' || ? then\r\n" //
				+ "                  5\r\n" //
				+ "                 when LOWER(PD.DESCRIPTION) like '%' || ? || '%' then\r\n" //
				+ "                  6\r\n" //
				+ "                 else\r\n" //
				+ "                  9\r\n" //
				+ "               end LIKELINESS\r\n" //
				+ "          from PRODUCT P\r\n" //
				+ "          left outer join PRODUCT_DESC PD\r\n" //
				+ "            on PD.PRODUCT_ID = P.PRODUCT_ID\r\n" //
				+ "           and PD.LANGUAGE_ID = ?\r\n";

		// Prefixes WITH PNINFO, whose row holds the note's business units and the customer of its
		// distribution point's department. Its placeholder then precedes all others in the
		// statement.
		if (packingNoteID > 0 && delNoteAllowAddProducts == 1) {
			sqlStatement = "with PNINFO as\r\n" //
					+ " (select PN.INTERNALPROCESSINGBU_ID INTERNALPROCESSINGBU_ID,\r\n" //
					+ "         PN.PROCESSBUSINESSUNIT_ID  PROCESSBUSINESSUNIT_ID,\r\n" //
					+ "         PN.INVOICEBUSINESSUNIT_ID  INVOICEBUSINESSUNIT_ID,\r\n" //
					+ "         D.CUSTOMER_ID              CUSTOMER_ID\r\n" //
					+ "    from PACKINGNOTE PN\r\n" //
					+ "    join DISTRIBUTIONPOINT DP\r\n" //
					+ "      on DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID\r\n" //
					+ "    join DEPARTMENT D\r\n" //
					+ "      on D.DEPARTMENT_ID = DP.DEPARTMENT_ID\r\n" //
					+ "   where PN.PACKINGNOTE_ID = ?)\r\n" //
					+ sqlStatement;
		}
		return sqlStatement;
	}

	/**
	 * Returns every product the customer may get as a new COG item in the session's current
	 * business unit, with no search term and no paging.
	 */
	public List<ProductDTO> getDefaultCollectionForNewCOGItemSmartSearch(long customerID) throws ServerArchipelException  {
		final Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		final List<ProductDTO> result = new ArrayList<>();
		// Setting value 3 adds extra price-list conditions; any other value adds none.
		int cogAllowedOnlyPLPCExt = systemSettingsAndModulesMgr.getIntSettingValue("COGALLOWEDONLYPLPCEXT");
		String sqlStatement = getSQLStatementForGetCollectionNewIDCodeSmartSearch(cogAllowedOnlyPLPCExt, true);
		try {
			stmt = conn.prepareStatement(sqlStatement);

			int index = 1;

			// Bind order follows the SQL: the language for PRODUCT_DESC, the customer for
			// CUSTOMERACTIVITIES, the business unit, the customer for the PRODUCTLISTPERCUSTOMER
			// check, then today twice.
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			stmt.setLong(index++, customerID);
			LocalDate now = LocalDate.now();
			// With today bound to both dates, a price-list row counts only when DATEACTIVE is on
			// or before today and DATEINACTIVE is after today.
			stmt.setDate(index++, Date.valueOf(now));
			stmt.setDate(index, Date.valueOf(now));
			
			rs = stmt.executeQuery();

			while (rs.next()) {
				result.add(extractProduct(rs)); 
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Builds the inner COG query. With defaultCollection false, the LIKENESS column is added as
	 * the seventh select item, which the search variant uses for ordering. String.format fills the
	 * three %d with 2 for TYPEOFMERCHANDISE and with 3 and 4 as the allowed billing methods. The
	 * EXISTS subquery is left open until the optional conditions and its closing parenthesis are
	 * appended.
	 */
	private static String getSQLStatementForGetCollectionNewIDCodeSmartSearch(int cogAllowedOnlyPLPCExt,
			boolean defaultCollection) {
		String sqlStatement = "select P.PRODUCT_ID, P.CODE AS PRODUCT_CODE, PD.DESCRIPTION AS PRODUCT_DESCRIPTION, BU.BUSINESSUNIT_ID, BU.CODE AS BUSINESSUNIT_CODE, BU.DESCRIPTION AS BUSINESSUNIT_DESCRIPTION";
		if (!defaultCollection) {
			sqlStatement += ", " + getSQLStatementLikenessForGetCollectionNewIDCodeSmartSearch();
		}
		sqlStatement += String.format(" from PRODUCT P\n" //
				+ " left outer join PRODUCT_DESC PD\n" //
				+ "   on PD.PRODUCT_ID = P.PRODUCT_ID\n" //
				+ "  and PD.LANGUAGE_ID = ?\n" //
				+ " join PRODUCTGROUP PG\n" //
				+ "   on PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID\n" //
				+ " join CUSTOMERACTIVITIES CA\n" //
				+ "   on CA.ACTIVITY_ID = PG.ACTIVITY_ID\n" //
				+ "  and CA.CUSTOMER_ID = ?\n" //
				+ " join BUSINESSUNITACTIVITIES BA\n" //
				+ "   on BA.ACTIVITY_ID = CA.ACTIVITY_ID\n" //
				+ " join BUSINESSUNIT BU\n" //
				+ "   on BU.BUSINESSUNIT_ID = BA.BUSINESSUNIT_ID\n" //
				+ "where P.TYPEOFMERCHANDISE = %d\n" //
				+ "  and BU.BUSINESSUNIT_ID = ?\n" //
				+ "  and exists (select 1\n" //
				+ "         from PRODUCTLISTPERCUSTOMER PLPC\n" //
				+ "        where PLPC.CUSTOMER_ID = ?\n" //
				+ "          and PLPC.PRODUCT_ID = P.PRODUCT_ID\n" //
				+ "          and PLPC.BILLINGMETHOD in (%d, %d)\n" //
				+ "          and PLPC.DATEACTIVE <= ?\n" //
				+ "          and PLPC.DATEINACTIVE > ?\n", 2, 3, 4);
		// The closing parenthesis comes after the optional conditions so that they land inside the
		// EXISTS subquery, where PLPC is in scope.
		sqlStatement = sqlStatement + getPLPCConditionsForAddingCOGItem(cogAllowedOnlyPLPCExt) + ")";
		return sqlStatement;
	}

	/**
	 * Ranks 1 for a product code starting or ending with the search value, 2 for the description,
	 * 3 for the business unit code, else 9. This text is not passed through format, so each '%%'
	 * reaches SQL as two consecutive wildcards, which LIKE matches the same as one.
	 */
	private static String getSQLStatementLikenessForGetCollectionNewIDCodeSmartSearch() {
		return ("case\n" //
	    	+ "\twhen LOWER(P.CODE) like '%%' || ? or\n" //
	    	+ "\t\t\t LOWER(P.CODE) like ? || '%%' then\n" //
	    	+ "\t 1\n" //
	    	+ "\twhen LOWER(PD.DESCRIPTION) like '%%' || ? or\n" //
	    	+ "\t   \t LOWER(PD.DESCRIPTION) like ? || '%%' then\n" //
	    	+ "\t 2\n" //
	    	+ "\twhen LOWER(BU.CODE) like '%%' || ? or\n" //
	    	+ "\t     LOWER(BU.CODE) like ? || '%%' then\n" //
	    	+ "\t 3\n" //
	    	+ "\telse\n" //
	    	+ "\t 9\n" //
	    	+ "end LIKENESS");
	}

	/**
	 * Empty unless the setting is 3. Then formatted() fills fourteen %d and allows four
	 * combinations of billing method, price usage and CHARGEWASHESONLYFORCOG: (3, 1, 0), (3, 3,
	 * 0), (3, 3, 1), and billing 4 with price usage 0 and a value of 0, 1 or 3. The leading and
	 * attaches it to the preceding PLPC predicates.
	 */
	private static String getPLPCConditionsForAddingCOGItem(int cogAllowedOnlyPLPCExt) {
		if (cogAllowedOnlyPLPCExt != 3) {
			return "";
		}

		return ("and ((PLPC.BILLINGMETHOD = %d and PLPC.PRICEUSAGE = %d and\n" //
				+ "\t      PLPC.CHARGEWASHESONLYFORCOG = %d) or\n" //
				+ "    (PLPC.BILLINGMETHOD = %d and PLPC.PRICEUSAGE = %d and\n" //
				+ "     PLPC.CHARGEWASHESONLYFORCOG = %d) or\n" //
				+ "    (PLPC.BILLINGMETHOD = %d and PLPC.PRICEUSAGE = %d and\n" //
				+ "     PLPC.CHARGEWASHESONLYFORCOG = %d) or\n" //
				+ "    (PLPC.BILLINGMETHOD = %d and PLPC.PRICEUSAGE = %d and\n" //
				+ "     PLPC.CHARGEWASHESONLYFORCOG in (%d, %d, %d)))\n").formatted( //
						3, 1, 0, //
						3, 3, 0, //
						3, 3, 1, //
						4, 0, 0, 1, 3);
	}

	/**
	 * The search variant wraps the inner COG query as FILTERED_PRODUCTS. It keeps rows whose
	 * product code, description or business unit code contains searchValue, orders them by
	 * LIKENESS and then product code, and returns one page. Empty attributes or an empty search
	 * value return an empty list.
	 */
	public List<ProductDTO> getCollectionForNewCOGItemSmartSearch(List<String> attributes, String searchValue, int fetchSize,
			int pageNumber, Map<String, String> filters) throws ServerArchipelException {
		if (ABSCollectionsUtils.isEmpty(attributes) || ABSStringUtils.isEmpty(searchValue)) {
			return new ArrayList<>();
		}

		final Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		final List<ProductDTO> result = new ArrayList<>();

		// A missing customerID becomes -1, which no customer row matches if IDs are positive; this
		// is parsed before the try block, so a non-numeric value throws to the caller.
		long customerID = Long.parseLong(filters.getOrDefault("customerID", "-1"));

		int cogAllowedOnlyPLPCExt = systemSettingsAndModulesMgr.getIntSettingValue("COGALLOWEDONLYPLPCEXT");
		String sqlStatement = "select FILTERED_PRODUCTS.PRODUCT_ID,\n" //
				+ "\t\t\t FILTERED_PRODUCTS.PRODUCT_CODE,\n" //
				+ "\t\t\t FILTERED_PRODUCTS.PRODUCT_DESCRIPTION,\n" //
				+ "\t\t\t FILTERED_PRODUCTS.BUSINESSUNIT_ID,\n" //
				+ "\t\t\t FILTERED_PRODUCTS.BUSINESSUNIT_CODE,\n" //
				+ "\t\t\t FILTERED_PRODUCTS.BUSINESSUNIT_DESCRIPTION\n" //
				+ "\tfrom (";
		sqlStatement += getSQLStatementForGetCollectionNewIDCodeSmartSearch(cogAllowedOnlyPLPCExt, false);
		// This text is not formatted either, so '%%' again reaches SQL as a double wildcard.
		sqlStatement += ") FILTERED_PRODUCTS\n" //
				+ " where ((LOWER(FILTERED_PRODUCTS.PRODUCT_CODE) like '%%' || ? || '%%')\n" //
				+ "\t\tor (LOWER(FILTERED_PRODUCTS.PRODUCT_DESCRIPTION) like '%%' || ? || '%%')\n" //
				+ "\t\tor (LOWER(FILTERED_PRODUCTS.BUSINESSUNIT_CODE) like '%%' || ? || '%%'))\n" //
				+ " order by FILTERED_PRODUCTS.LIKENESS,\n" //
				+ "\t\t\t\t\tFILTERED_PRODUCTS.PRODUCT_CODE OFFSET ? ROWS\n" //
				+ " fetch next ? ROWS only";

		try {
			stmt = conn.prepareStatement(sqlStatement);

			int index = 1;

			// Extra indexes for like profile.
			String searchValueLowerCase = searchValue.toLowerCase();
			// The first six placeholders belong to the LIKENESS column, which comes first in the
			// text: code ends with and starts with, description ends with and starts with,
			// business unit code ends with and starts with.
			stmt.setString(index++, searchValueLowerCase);
			stmt.setString(index++, searchValueLowerCase);
			stmt.setString(index++, searchValueLowerCase);
			stmt.setString(index++, searchValueLowerCase);
			stmt.setString(index++, searchValueLowerCase);
			stmt.setString(index++, searchValueLowerCase);

			// The same six inner bindings as in the default collection query, in the same order.
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			stmt.setLong(index++, customerID);
			LocalDate now = LocalDate.now();
			stmt.setDate(index++, Date.valueOf(now));
			stmt.setDate(index++, Date.valueOf(now));

			// The three outer contains filters on product code, description and business unit
			// code.
			stmt.setString(index++, searchValueLowerCase);
			stmt.setString(index++, searchValueLowerCase);
			stmt.setString(index++, searchValueLowerCase);

			// Offset from a 1-based page number, as in the product smart search.
			stmt.setInt(index++, (pageNumber - 1) * fetchSize);
			stmt.setInt(index, fetchSize);

			rs = stmt.executeQuery();

			while (rs.next()) {
				result.add(extractProduct(rs));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		} finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	}

	/**
	 * Reads columns 1 to 6 by position. Any query that uses it must have product ID, code and
	 * description followed by business unit ID, code and description as its first six select
	 * items. The default query's inner select and the search query's outer select both do.
	 */
	private ProductDTO extractProduct(ResultSet rs) throws SQLException {
		int index = 1;
		ProductResource product = new ProductResource();
		product.setId(rs.getLong(index++));
		product.setCode(rs.getString(index++));
		product.setDescription(rs.getString(index++));

		BusinessUnitResource businessUnit = new BusinessUnitResource();
		businessUnit.setId(rs.getLong(index++));
		businessUnit.setCode(rs.getString(index++));
		businessUnit.setDescription(rs.getString(index));

		ProductDTO productDTO = new ProductDTO();
		productDTO.setProduct(product);
		productDTO.setBusinessUnit(businessUnit);

		return productDTO;
	}

	/**
	 * The language, business unit, plant, workstation and user profile used by every query come
	 * from this session.
	 */
	private Session getSession() {
		return ServerSessionMgr.getCurrentSession();
	}

}
