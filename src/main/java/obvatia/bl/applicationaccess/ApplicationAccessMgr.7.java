package obvatia.bl.applicationaccess;
import obvatia.bl.GenericManager;
import obvatia.bl.customer.CustomerCode;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDApplicationServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * This is a Spring service behind a class-based scoped proxy. Callers hold a proxy, so the
 * transactional annotations take effect only for calls that arrive through it.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ApplicationAccessMgr extends GenericManager implements IApplicationAccessMgr
{

  /**
   * Used only to look up the first system user's ID, which is recorded with the stored rows.
   */
  private PDApplicationServer pdApplicationServer;
  /**
   * Used only to read the company short name, which decides whether the extra customer-specific
   * rows are stored.
   */
  private DatabaseSettingsCache databaseSettingsCache;
  

  /**
   * Stores the fixed 'predefined report' information.
   * Entries come in groups of five: application, report, Dutch, English and German description.
   */
  @AbsTransactional(doCommit = true)
  public void storeFixedInfoPredefinedReport() throws ServerArchipelException
  {
    
    long systemUserID = -1;
    
    // Flat table read in strides of five: application name, report name, then the Dutch, English
    // and German description. Each row must have exactly five strings. One missing or extra entry
    // shifts every later row into the wrong columns, and no error is raised here. For example, a
    // table of 3 rows must hold 15 strings. Keep the total a multiple of five.
    String[] fixedInfo =  {
        "Batch", "BatchSortList", "Sorteerlijst", "Batch sort list", "Lot sortier liste",
        "Batch", "ClientDeliveryNote", "Wasbon", "Client delivery note", "Bewohner Lieferschein",
        "Batch", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
        "Batch", "Invoice", "Faktuur", "Invoice", "Rechnung",

        "BulkDeliveryNote", "ConsignmentNote", "Uitleveringsoverzicht", "Consignment note", "Sammel Lieferschein",
        "BulkDeliveryNote", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",

        "BoxLabel", "DeliveryNote", "Doos Label", "Box Label", "Packung Label",

        "BundleSortScan", "UniqueBundleSticker", "Bundel sticker", "Bundle Sticker", "Bündel Etikett",
        "ComplenenessCheckScansAndCounts", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",
        "ComplenenessCheckScansAndCounts", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
        "ComplenenessCheckScansAndCounts", "ContainerSticker", "Container stickers", "Container stickers", "Container Kleber",

        "ConfirmSterilization", "Sterilization", "Sterilisatie", "Sterilization", "Sterivorgang",

        "ConsolidatedInvoices", "Appendixes", "Bijlages", "Appendixes", "Anlagen",
        "ConsolidatedInvoices", "AppendixAcceptGiro_CH", "Acceptgiro", "Acceptgiro", "Zahlschein",
        "ConsolidatedInvoices", "ConsolidatedInvoice", "Verzamelfaktuur", "Consolidated invoice", "Sammel Rechnung",
        "ConsolidatedInvoices", "Invoice", "Faktuur", "Invoice", "Rechnung",
        "ConsolidatedInvoices", "InvoiceCoverPage", "Factuur Voorblad", "Invoice Cover Page", "Rechnung Deckblatt",
        "ConsolidatedInvoices", "Separator", "Scheidingsblad", "Separator Sheet", "Trennungsseite",

        "CorrectionTicket", "CorrectionTicket", "Correctie bon", "Correction Ticket", "Korrektur Zettel",
        "CorrectionTicket", "WeightCorrectionTicket", "Weegcorrectie bon", "Weight Correction Ticket", "Korrektur Wiegezettel",
        "DeliveryNote", "ContainerSticker", "Container sticker", "Container Sticker", "Container Etikett",
        "DeliveryNote", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",
        "DeliveryNote", "OrderForm", "Bestellijst", "OrderForm", "Abholschein",
        "DeliveryNote", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
        "DeliveryNote", "ConsignmentNote", "Uitleveringsoverzicht", "Consignment note", "Sammel Lieferschein",
        "DeliveryNote", "Invoice", "Faktuur", "DirectInvoice", "Rechnung",
        "DeliveryNote", "AppendixAcceptGiro_CH", "Acceptgiro", "Acceptgiro", "Zahlschein",
        "DeliveryNote", "BoxLabel", "Doos Label", "Box Label", "Packung Label",
        "DeliveryNote", "PackingNote", "Inpakadvies", "Packing note", "Packzettel",
        "DeliveryNote", "ParkedNote", "Parkeer inpakbon", "Park packingnote", "Parken Packzettel",
        "DeliveryNote", "ContainerContents", "Container inhoud", "Container Contents", "Behälterinhalt",
        "DeliveryNote", "CustomerAddressSticker", "Adresstickers per klant", "Customer Address Sticker", "Adreskleber pro Kunde",

        "DeliveryVariations", "ContainerSticker", "Container sticker", "Container Sticker", "Container Etikett",
        "DeliveryVariations", "Packingnote", "Inpakadvies", "Packing note", "Packzettel",
        "DeliveryVariations", "PackerLinen", "PackerLinen", "PackerLinen", "PackerLinen",

        "DeliveryVariations", "OptimizedLoadPackingDoc", "Geoptimaliseerd Inpakadvies", "Load Packing Document", "Optimiertes Packzettel",

        "GarmentBatch", "BatchCards", "Partij kaart", "Batch Card", "Charge Karte",

        "GarmentBatch", "BoxDeliveryNote", "Doos Aflever bon", "Box Delivery Note", "Packung Lieferscheine",
        "GarmentDeliveryNote", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
        "GarmentDeliveryNote", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",
        "GarmentDeliveryNote", "ContainerSticker", "Container sticker", "Container Sticker", "Container Etikett",
        "GarmentDeliveryNote", "CustomerAddressSticker", "Adresstickers per klant", "Customer Address Sticker", "Adreskleber pro Kunde",

        "GeneratePackingNote", "PackingNote", "Inpakadvies", "Packing note", "Packzettel",
        "GeneratePackingNote", "OptimizedLoadPackingDoc", "Geoptimaliseerd Inpakadvies", "Load Packing Document", "Optimiertes Packzettel",

        "GenerateStatements", "Statement", "Openstaande posten overzicht", "Statement", "Übersicht Offene Posten",
        "GenerateStatements", "Invoice", "Faktuur", "DirectInvoice", "Rechnung",
        "InScan", "ReportBatchCards", "Partij kaart", "Batch Card", "Charge Karte",

        "IssueGarmentsWODirect", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
        "IssueGarmentsWODirect", "WorkOrder", "Inzetopdracht", "WorkOrder", "Kundenauftrag einzeln",

        "IssueGarmentsWOFromStock", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
        "IssueGarmentsWOFromStock", "WorkOrder", "Inzetopdracht", "WorkOrder", "Kundenauftrag einzeln",

        "MaintainClientInvoices", "Invoice", "Cliënt faktuur", "Client invoice", "Bewohner Rechnung",
        "MaintainClientInvoices", "Appendixes", "Bijlages", "Appendixes", "Anlagen",

        "MaintainDeliveryNotes", "ContainerSticker", "Container sticker", "Container Sticker", "Container Etikett",
        "MaintainDeliveryNotes", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",

        "MaintainDeliveryNotes", "CorrectionTicket", "Correctiebon", "Correction Tickets", "Korrekturzettel",
        "MaintainDeliveryNotes", "PackingNote", "Inpakadvies", "Packing note", "Packzettel",
        "MaintainDeliveryNotes", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
        "MaintainDeliveryNotes", "OptimizedLoadPackingDoc", "Geoptimaliseerd Inpakadvies", "Load Packing Document", "Optimiertes Packzettel",
        "MaintainDeliveryNotes", "OrderForm", "Bestellijst", "OrderForm", "Abholschein",
        "MaintainDeliveryNotes", "Invoice", "Faktuur (Direct)", "Direct Invoice", "Rechnung (Direkt)",
        "MaintainDeliveryNotes", "ParkedNote", "Parkeer inpakbon", "Park packingnote", "Parken Packzettel",

        "MaintainInvoices", "AppendixAcceptGiro_CH", "Acceptgiro", "Acceptgiro", "Zahlschein",
        "MaintainInvoices", "Appendixes", "Bijlages", "Appendixes", "Anlagen",

        "MaintainInvoices", "Invoice", "Faktuur", "Invoice", "Rechnung",
        "OutScan", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
        "OutScan", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",
        "OutScan", "BoxDeliveryNote", "Doos Aflever bon", "Box Delivery Note", "Packung Lieferscheine",
        "OutScan", "ContainerSticker", "Container sticker", "Container Sticker", "Container Etikett",

        "OutscanSort", "BatchSortList", "Sorteerlijst", "Batch sort list", "Lot sortier liste",
        "OutscanSort", "BoxLoad", "Vak inhoud", "Box Load", "Fach Inhalt",
        "OutscanSort", "ClientDeliveryNote", "Wasbon", "Client delivery note", "Bewohner Lieferschein",
        "OutscanSort", "CustomerSticker", "Klant sticker", "Customer sticker", "Kunde Etikett",
        "OutscanSort", "DeliveryNote", "Afleveringsbon", "Delivery Note", "Lieferschein",
        "OutscanSort", "FinMethodSticker", "Afleverwijze sticker", "Finishing method sticker", "Auslieferungsart Etikett",

        "OutScanSortBatch", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",
        "OutScanSortBatch", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",

        "PackingAssistantAndroid", "ParkedNote", "Geparkeerde bon", "Parked Note", "Geparkte Zettel",
        "PackingAssistantAndroid", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",

        "PickListStatusControl", "OptimizedPickList", "Geoptimaliseerde Paklijst", "Optimized Pick List", "Optimitierte Packliste",

        "PrintAppendixes", "AppendixAcceptGiro_CH", "Accept Giro Appendix", "Accept Giro Appendix", "Zahlschein",
        "PrintAppendixes", "Appendixes", "Bijlages", "Appendixes", "Anlagen",

        "PrintEUInvoices", "AppendixAcceptGiro_CH", "Acceptgiro", "Acceptgiro", "Zahlschein",
        "PrintEUInvoices", "Appendixes", "Bijlages", "Appendixes", "Anlagen",
        "PrintEUInvoices", "Invoice", "Faktuur", "Invoice", "Rechnung",
        "PrintEUInvoices", "InvoiceCoverPage", "Factuur Voorblad", "Invoice Cover Page", "Rechnung Deckblatt",
        "PrintEUInvoices", "Separator", "Scheidingsblad", "Separator Sheet", "Trennungsseite",

        "ReportConsignmentNote", "ConsignmentNote", "Uitleveringsoverzicht", "Consignment note", "Sammel Lieferschein",
        "ReprintDeliveryNotes", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
        "ReprintDeliveryVariations", "DeliveryVariations", "Openstaande Mutaties", "Delivery Variations", "Offene Lieferungsvariationen",

        "ReprintPackingNote", "OptimizedLoadPackingDoc", "Geoptimaliseerd Inpakadvies", "Load Packing Document", "Optimiertes Packzettel",
        "ReprintPackingNote", "PackingNote", "Inpakadvies", "Packing note", "Packzettel",

        "ReprintWeighingTicket", "WeighingTicket", "Weegbrief", "Weighing ticket", "Wiegezettel",
        "RouteStatusControl", "Appendixes", "Bijlages", "Appendixes", "Anlagen",
        "RouteStatusControl", "Bagtags", "Bagtags", "Bagtags", "Bagtags",
        "RouteStatusControl", "ContainerSticker", "Container sticker", "Container Sticker", "Container Etikett",
        "RouteStatusControl", "Invoice", "Faktuur", "Invoice", "Rechnung",
        "RouteStatusControl", "PackerLinen", "PackerLinen", "PackerLinen", "PackerLinen",
        "RouteStatusControl", "PackerLooseLinen", "PackerLooseLinen", "PackerLooseLinen", "PackerLooseLinen",
        "RouteStatusControl", "RouteList", "Routelijst", "Route List", "Tourenliste",
        "RouteStatusControl", "PackingNote", "Inpakadvies", "Packing Note", "Packzettel",

        "RouteStatusControl", "OptimizedLoadPackingDoc", "Geoptimaliseerd Inpakadvies", "Load Packing Document", "Optimiertes Packzettel",
        "RouteStatusControl", "OrderForm", "Bestellijst", "OrderForm", "Abholschein",
        "RouteStatusControl", "OnsiteSoilScan", "Op locatie vuil scan lijst", "Onsite Soil Scan List", "Am Standort Schmutzig Scan Liste",
        "RouteStatusControl", "DeliveryNote", "Afleveringsbon", "Delivery Note", "Lieferschein",
        "RouteStatusControl", "SoilTicket", "Vuilontvangst bon", "Soil Ticket", "Abholzettel",
        "RouteStatusControl", "BulkPutUp", "Bulkaantallen", "Bulk Put Up", "Bulk aufstellen",
        "RouteStatusControl", "RouteStopPutUp", "Inpakdocument per route", "Route Stop Put Up", "Touren-Stopp Packliste",


        "SpecialOrders", "AppendixAcceptGiro_CH", "Acceptgiro", "Acceptgiro", "Zahlschein",
        "SpecialOrders", "PackerLinen", "PackerLinen", "PackerLinen", "PackerLinen",
        "SpecialOrders", "Invoice", "Faktuur", "DirectInvoice", "Rechnung",
        "SpecialOrders", "OptimizedLoadPackingDoc", "Geoptimaliseerd Inpakadvies", "Load Packing Document", "Optimiertes Packzettel",
        "StockCountOrderStatus", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",
        "StockCountOrderStatus", "PackingNote", "Inpakadvies", "Packing note", "Packzettel",
        "StockCountOrderStatus", "OptimizedLoadPackingDoc", "Geoptimaliseerd Inpakadvies", "Load Packing Document", "Optimiertes Packzettel",
        "StockCountOrderStatus", "ContainerSticker", "Container sticker", "Container Sticker", "Container Etikett",
        "SortDeviceScan", "ClientDeliveryNote", "Wasbon", "Client delivery note", "Bewohner Lieferschein",
        "UniqueBundle", "UniqueBundleSticker", "Bundel sticker", "Bundle Sticker", "Bündel Etikett",

        "ReportPayByList", "PayByList", "Pay-By lijsten", "Pay-By Lists", "Pay-By Liste",
        "ReportPayByList", "AppendixAcceptGiroPayBy", "Pay-By Accept Giro", "Pay-By Accept Giro", "Pay-By Accept Giro",
        "ReportPayByList", "Invoice", "Faktuur", "Invoice", "Rechnung",
        "ReportPayByList", "ConsolidatedInvoice", "Verzamelfaktuur", "Consolidated invoice", "Sammel Rechnung",
        "ReportPayByList", "AppendixAcceptGiro_CH", "Accept Giro Appendix", "Accept Giro Appendix", "Zahlschein",
        "ReportPayByList", "Appendixes", "Bijlages", "Appendixes", "Anlagen",
        "GeneratePackingNote", "ContainerSticker", "Container sticker", "Container Sticker", "Container Etikett",
        "SoilReceiving", "ClientDeliveryNote", "Wasbon", "Client delivery note", "Bewohner Lieferschein",
        "SoilReceiving", "ReportBatchCards", "Partij kaart", "Batch Card", "Charge Karte",
        "PrintContainerStickers", "ContainerSticker", "Container sticker", "Container Sticker", "Container Etikett",
        "PrintContainerStickers", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",
        "ReceiveItemsInStockNoPO", "StockReceptionSticker", "Stock Ontvangst Sticker", "StockReceptionSticker", "Lager Empfang Sticker",
        "ReceiveItemsFromPO", "StockReceptionSticker", "Stock Ontvangst Sticker", "StockReceptionSticker", "Lager Empfang Sticker",
        "ReturnToStock", "StockReceptionSticker", "Stock Ontvangst Sticker", "StockReceptionSticker", "Lager Empfang Sticker",
        "UniqueItem", "StockReceptionSticker", "Stock Ontvangst Sticker", "StockReceptionSticker", "Lager Empfang Sticker",
        "MoveStockWithinStockroom", "StockReceptionSticker", "Stock Ontvangst Sticker", "StockReceptionSticker", "Lager Empfang Sticker",
        "ReceiveItemsFromSDOPush", "StockReceptionSticker", "Voorraad ontvangst stickers", "Stock Reception Stickers", "Lager Eingang Kleber",
        "WorkOrderStatusControl", "OptimizedPickList", "Geoptimaliseerde Paklijst", "Optimized Pick List", "Optimitierte Packliste",
        "WorkOrderStatusControl", "WorkOrder", "Inzetopdracht", "WorkOrder", "Kundenauftrag einzeln",
        "WorkOrderStatusControl", "DeliveryNote", "Afleveringsbon", "Delivery Note", "Lieferschein",

        "SalesOrder", "DeliveryNote", "Afleveringsbon", "Delivery Note", "Lieferschein",
        "SalesOrder", "DirectInvoice", "Faktuur (Direct)", "Direct Invoice", "Rechnung (Direkt)",
        "SalesOrder", "Invoice", "Faktuur", "Invoice", "Rechnung",

        "ShipmentListStatusControl", "ShipmentList", "Verzendingslijst", "Shipment List", "Versand Liste",
        "ShipmentListStatusControl", "ReportTransportUnitSticker", "Transporteenheid Sticker", "Transport Unit Sticker", "Transporteinheit Aufkleber",
        "ShipmentListStatusControl", "ReportWOTransportSticker", "Inzetopdacht Transport Sticker", "Work Order Transport Sticker", "Kundenauftrag Transport Aufkleber",

        "StockRoomLocation", "StockroomLocationLabel", "Magazijnlocatie label", "Stockroom Location Label", "Lagerort Etikett",
        "StraightEvenReturn", "ContainerSticker", "Container sticker", "Container Sticker", "Container Etikett",
        "StraightEvenReturn", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",
        "ProductsPerPlant", "StockroomLocationLabel", "Magazijnlocatie label", "Stockroom Location Label", "Lagerort Etikett",
        "TSPacking", "DeliveryNote", "Afleveringsbon", "Delivery Note", "Lieferschein",
        "TSPacking", "ContainerSticker", "Container sticker", "Container Sticker", "Container Etikett",
        "TSCleanRoom", "DeliveryNote", "Afleveringsbon", "Delivery Note", "Lieferschein",
        "TSAssembleORPacks", "PackingNote", "Inpakadvies", "Packing note", "Packzettel",
        "LinenSmoothener", "PackingNote", "Inpakadvies", "Packing Note", "Packzettel",
        "LinenSmoothener", "DeliveryNote", "Afleveringsbon", "Delivery Note", "Lieferschein",
        "MultireadShipment", "DeliveryNote", "Afleveringsbon", "Delivery Note", "Lieferschein",
        "Batch", "CustomerSticker", "Klant sticker", "Customer sticker", "Kunde Etikett",
        "CleanroomBatchPacking", "CleanRoomBoxLabel", "Cleanroom boxlabel", "Cleanroom Box Label", "Reinraum boxlabel",
        "TSExchangeCartPacking", "PackingNote", "Inpakadvies", "Packing note", "Packzettel",
        "TSExchangeCartManualCount", "PackingNote", "Inpakadvies", "Packing note", "Packzettel",
        "ORPackStatusControl", "MerchandizeRequirementsOR", "Vereiste OK Pakketten", "Merchandize Requirements OR", "Anforderungsliste OP Pakkete",
        "ShipmentListStatusControl", "ShipmentListORPacks", "Verzendlijst OK Pakketten", "Shipment List OR Packs", "Versandliste OP Artikelen",
        "WorkOrderApproval", "WorkOrder", "Inzetopdracht", "WorkOrder", "Kundenauftrag einzeln",
        "IntercompanyOrderingMonitor", "WorkOrder", "Inzetopdracht", "WorkOrder", "Kundenauftrag einzeln",
        "Locker", "LockerLabels", "Overzicht Vak Labels", "Bank and Lockers", "Übersicht Fach Etiketten",
        "Wearer", "WorkOrder", "Inzetopdracht", "WorkOrder", "Kundenauftrag einzeln",
        "Wearer", "LockerLabels", "Overzicht Vak Labels", "Bank and Lockers", "Übersicht Fach Etiketten",
        "DeliveryLotMonitor", "GarmentCollectionList", "Kleding Verzamel Lijst", "Garment Collection List", "Liste der Kleidungsstücke",
        "OutscanDeliveryLot", "StrapLabel", "Bind label", "Strap Label", "Gurtetikett",
        "OutscanDeliveryLot", "DeliveryNote", "Afleverbon", "Delivery Note", "Lieferschein",
        "InwatecPrintSetup", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
        "InwatecPrintSetup", "OptimizedLoadPackingDoc", "Geoptimaliseerd Inpakadvies", "Load Packing Document", "Optimiertes Packzettel",
        "InwatecPrintSetup", "ContainerSticker", "Container sticker", "Container Sticker", "Container Etikett",
        "InwatecPrintSetup", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",
        "InwatecPrintSetup", "ConsignmentNote", "Uitleveringsoverzicht", "Consignment note", "Sammel Lieferschein",
        "InwatecPrintSetup", "PackingNote", "Inpakadvies", "Packing note", "Packzettel",
        "UniqueItem", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",
        "MatShipmentList", "MatShipmentList", "Matten verzend lijst", "Mat Shipment List", "Mattenversandliste",
        "OutscanWorkOrdersInBatch", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
        "PrintCustomerAddressSticker", "CustomerAddressSticker", "Adresstickers per klant", "Customer Address Sticker", "Adreskleber pro Kunde",
        "ReportContractPriceUpdate", "ContractPriceUpdate", "Contract Price Update", "Contract Price Update", "Contract Price Update",
        "Container", "ContainerLabel", "Container Label", "Container Label", "Container Label",
        "CreateCleanroomBatch", "CleanroomSoilStickers", "Cleanroom Soil Stickers", "Cleanroom Soil Stickers", "Cleanroom Soil Stickers",
        "CreateCleanroomBatch", "EnhancedCleanroomBatchCard", "Cleanroom Batch Card", "Cleanroom Batch Card", "Cleanroom Batch Card",
        "ExternalSterilizationLotStatusControl", "ExpirationSticker", "Expiration Sticker", "Expiration Sticker", "Expiration Sticker",
        "CleanroomBatchEnhancedMonitor", "EnhancedCleanroomBatchCard", "Cleanroom Batch Card", "Cleanroom Batch Card", "Cleanroom Batch Card",
        "CleanroomBatchEnhancedProcessing", "EnhancedCleanroomBatchCard", "Cleanroom Batch Card", "Cleanroom Batch Card", "Cleanroom Batch Card",
        "CleanroomBatchEnhancedPacking", "CleanroomPackingNote", "Cleanroom Packing Note", "Cleanroom Packing Note", "Cleanroom Packing Note",
        "ContainerShippingScan", "DeliveryNote", "Afleveringsbon", "Delivery Note", "Lieferschein",
        "ContainerShippingScan", "PackingNote", "Inpakadvies", "Packing Note", "Packzettel",
        "ContainerShippingScan", "ConsignmentNote", "Vrachtbrief", "Consignment Note", "Frachtbrief",
        "ConfirmPacking", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
        "ConfirmPacking", "ParkedNote", "Geparkeerde bon", "Parked Note", "Geparkte Zettel",
        "ConfirmPacking", "ConsignmentNote", "Uitleveringsoverzicht", "Consignment note", "Sammel Lieferschein",
        "ConfirmPacking", "ContainerSticker", "Container sticker", "Container sticker", "Container Etikett",
        "ConfirmPacking", "CorrectionTicket", "Correctie bon", "Correction Ticket", "Korrektur Zettel",
        "PackingStatus", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
        "PackingStatus", "ConsignmentNote", "Uitleveringsoverzicht", "Consignment note", "Sammel Lieferschein",
        "PackingStatus", "ContainerSticker", "Container sticker", "Container sticker", "Container Etikett",
        "CreateBundle", "UniqueBundleSticker", "Bundel sticker", "Bundle Sticker", "Bündel Etikett",
        "ContainerCheckScan", "BufferContainerContent", "Buffer Container Inhoud", "Buffer Container Content", "Buffercontainerinhalt",
        "PackBundle", "UniqueBundleSticker", "Bundel sticker", "Bundle Sticker", "Bündel Etikett",
        "ContainerCheckScan", "PackingNote", "Inpakadvies", "Packing note", "Packzettel",
        "DirectLoadBundle", "UniqueBundleSticker", "Bundel sticker", "Bundle Sticker", "Bündel Etikett",
        "TruckLoadManager", "ConsignmentNote", "Uitleveringsoverzicht", "Consignment note", "Sammel Lieferschein",
        "TruckLoadManager", "BillOfLading", "Vrachtbrief", "Bill Of Lading", "Frachtbrief",
        "TruckLoadManager", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
        "TruckLoadAssistant", "ConsignmentNote", "Uitleveringsoverzicht", "Consignment note", "Sammel Lieferschein",
        "TruckLoadAssistant", "BillOfLading", "Vrachtbrief", "Bill Of Lading", "Frachtbrief",
        "SoilCreditWeighing", "SoilReceptionTicket", "Vuilontvangstbon", "Soil Reception Ticket", "Schmutzwasche Empfangzettel",
        "ExchangeCartAssistant", "ECAPackingNote", "Exchange Cart Assistant List", "Exchange Cart Assistant List", "Exchange Cart Assistant List",
        "ConfirmContainerPacking", "ParkedNote", "Geparkeerde bon", "Parked Note", "Geparkte Zettel",
        "ConfirmContainerPacking", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
        "ConfirmContainerPacking", "ConsignmentNote", "Uitleveringsoverzicht", "Consignment note", "Sammel Lieferschein",
        "ConfirmContainerPacking", "ContainerSticker", "Container sticker", "Container sticker", "Container Etikett",
        "CleanReturnWeighing", "CleanReturnTicket", "Schoonretourbon", "Clean Return Ticket", "Saubere Wäsche Rückgabeschein",
        "AddContainer", "ContainerLabel", "Container Label", "Container Label", "Behälteretikett’",
        "Inf_CleanReturnBundle", "InfinityUniqueBundleSticker", "Infinity Bundel sticker", "Infinity Bundle Sticker", "Infinity Bündel Etikett",
        "Inf_InquiryBundle", "InfinityCustomerBundleSticker", "Klantbundel Sticker", "Customer Bundle Sticker", "Kunden Bündel Etikett",
        "Inf_InquiryBundle", "InfinityUniqueBundleSticker", "Infinity Bundel sticker", "Infinity Bundle Sticker", "Infinity Bündel Etikett",
        "Inf_BundleAssemblyNonUniqueContents", "InfinityUniqueBundleSticker", "Infinity Bundel sticker", "Infinity Bundle Sticker", "Infinity Bündel Etikett",
        "Inf_BundleAssemblyUniqueContents", "InfinityUniqueBundleSticker", "Infinity Bundel sticker", "Infinity Bundle Sticker", "Infinity Bündel Etikett",
        "Inf_ContainerPacking", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
        "Inf_ContainerPacking", "ParkedNote", "Geparkeerde bon", "Parked Note", "Geparkte Zettel",
        "Inf_ContainerPacking", "ContainerSticker", "Container sticker", "Container sticker", "Container Etikett",


    };

    
    // Rows are written under the first system user's ID, read once and shared by all three store
    // calls below.
    systemUserID = pdApplicationServer.getFirstSysUserID().getID();
    
    // One timestamp is taken before any store call and reused for the base table and both
    // company-specific tables. Every row written in this run then carries the same time.
    Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now()); 
    
    // The whole base table is handed over in one call, together with the shared user ID and
    // timestamp.
    applicationAccessService.storePredefinedReportFixedInfo(fixedInfo, systemUserID, timestamp);
    

    // The company short name is read once and compared against each customer code below.
    String companyCode = databaseSettingsCache.getCompanyShortName();
    // Company-specific rows are added only when the configured short name matches this customer
    // code, ignoring case. They are stored in a separate call after the base table, so they come
    // on top of the shared rows rather than replacing them.
    if (CustomerCode.BDE.getCode().equalsIgnoreCase(companyCode))
    {
      // These rows reuse application names from the base table and add a report for each of them.
      // Like the base table, this one keeps the five-string stride.
      String[] fixedInfoBDE = 
      {
        "WorkOrderStatusControl", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",
        "IssueGarmentsWODirect", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",
        "IssueGarmentsWOFromStock", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber"
      };

      // This call runs only for the matching company, after the base table has been stored.
      applicationAccessService.storePredefinedReportFixedInfo(fixedInfoBDE, systemUserID, timestamp);
    }

    // This is a separate check, not an else branch. Each customer code is tested on its own
    // against the same short name.
    if (CustomerCode.LLG.getCode().equalsIgnoreCase(companyCode))
    {
      // This is a single row of five strings for an application that does not appear in the base
      // table.
      String[] fixedInfoLLG =
      {
        "ReceiveBags", "Packingnote", "Inpakadvies", "Packing note", "Packzettel"
      };

      // This call runs only for the matching company, after the base table has been stored.
      applicationAccessService.storePredefinedReportFixedInfo(fixedInfoLLG, systemUserID, timestamp);
    }
  }
  

}
