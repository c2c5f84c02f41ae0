/*
 * Stores, lists, edits and deletes images attached to a unique item. Saving maps the posted
 * resources to images and opens one scan for the capture. It then persists each image together
 * with a UniqueItemImage record that ties the item, the image and that scan together. Deletion
 * looks up that link record by item and image, and removes it before the image. The write
 * endpoints carry doCommit = true; the listing relies on the class-level annotation alone.
 */
package obvatia.rest.client.controllers;

import obvatia.bl.garment.Image;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.ScanService;
import obvatia.bl.scan.UniqueItemImage;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.dal.AbsTransactional;
import obvatia.dal.garment.PDImage;
import obvatia.dal.scan.PDUniqueItemImage;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.ImageResource;
import obvatia.rest.client.mappers.ImageMapper;
import obvatia.rest.client.mappers.LoadActions;
import obvatia.rest.controllers.GenericController;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/client/uniqueItemImages")
@AbsTransactional
public class UniqueItemImageController implements GenericController {

	private ImageMapper imageMapper;
	private PDImage pdImage;
	private PDUniqueItemImage pdUniqueItemImage;
	private ScanService scanService;
	
	@PostMapping("/saveCapturedImages")
	@AbsTransactional(doCommit = true)
	public void saveCapturedImages(@RequestParam long uniqueItemID, @RequestBody List<ImageResource> capturedImages)
			throws ServerArchipelException {
		List<Image> capturedImagesList = imageMapper.getPersistentObjectsFromResources(capturedImages, LoadActions.NO_ACTION);
		// One scan is created per request, before the loop, with the fixed value 17, so every
		// image in the batch shares it. An empty list still creates the scan but stores no images
		// or links.
		Scan scan = scanService.createScanForImageCapture(uniqueItemID, 17L);
		for(Image image : capturedImagesList) {
			long id = pdImage.create(image);
			// The ID returned by create is written back so that the link built next refers to the
			// stored image row.
			image.setID(id);
			UniqueItemImage uii = new UniqueItemImage(new UniqueItemLink(uniqueItemID), image, scan);
			pdUniqueItemImage.create(uii);
		}
	}

	@GetMapping
	public List<ImageResource> getAllImagesForUniqueItem(@RequestParam long uniqueItemID) throws ServerArchipelException {
		// The second argument is a fixed 3, passed to the data layer as it stands.
		List<Image> imageList = pdImage.getAllImagesForUniqueItem(uniqueItemID, 3);
		return imageMapper.getResourcesFromPersistentObjects(imageList);
	}
	
	@PostMapping("/deleteImage")
	@AbsTransactional(doCommit = true)
	public void deleteImage(@RequestParam long uniqueItemID, @RequestParam long imageID) throws ServerArchipelException {
		// The link ID is resolved from the item and image pair. Then the link is removed ahead of
		// the image itself.
		long uniqueItemImageID = pdUniqueItemImage.getUniqueItemImageID(uniqueItemID, imageID);
		pdUniqueItemImage.remove(uniqueItemImageID);
		pdImage.remove(imageID);
	}

	@PatchMapping("/updateImage")
	@AbsTransactional(doCommit = true)
	public void updateImage(@RequestBody ImageResource imageResource) throws ServerArchipelException {
		Image image = imageMapper.getPOFromResource(imageResource);
		// Writes the image mapped from the body back through store.
		pdImage.store(image);
	}
}
