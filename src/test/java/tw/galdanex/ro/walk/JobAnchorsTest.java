package tw.galdanex.ro.walk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JobAnchorsTest{
	// CharacterArt throws "RO layer missing" for any sprite it asks for that isn't there.
	@Test public void everyJobDrawsWithAllThreeSlotsWorn(){
		int[] look={-1,-1,-1};
		for(int item=WardrobeLedger.SLOTS.length-1;item>=0;item--)look[WardrobeLedger.SLOTS[item]]=item;
		CharacterArt art=new CharacterArt(RuntimeEnvironment.getApplication());
		Canvas canvas=new Canvas(Bitmap.createBitmap(96,112,Bitmap.Config.ARGB_8888));
		RectF box=new RectF(0,0,96,112);
		for(int job=1;job<=32;job++){
			art.job=job;
			for(String action:new String[]{"attack","front","idle","pickup","walk"})
				for(int frame=0;frame<8;frame++)art.draw(canvas,action,frame,box,look);
			// The rear view has one frame, drawn still as ClosetPreview does.
			art.draw(canvas,"rear",0,box,look);
		}
	}
}
