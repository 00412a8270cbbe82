/*
 * Loads one animated sprite at a time into this object. loadAnimation maps a numeric id to an
 * image and a sprite resource path, and readSprite then parses that binary file into the region,
 * frame and sequence tables kept in the package-visible fields. The image is assigned before the
 * file is parsed, so a failed parse leaves the new image alongside whatever tables were read. Each
 * load overwrites the previous load's fields, so arrays taken from an earlier load stay as they
 * were while this object moves on.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Holds the parsed tables and image for a single sprite; calling loadAnimation again replaces
 * them.
 */
public final class SpriteLoader
{
	/**
	 * Each row is laid out as total length, entry count, mode, then one int read after the mode,
	 * followed by the entries. Rows with mode 1 hold two ints per entry from index 4; any other
	 * mode holds one.
	 */
	int[][] sequences;
    /**
     * Row count of sequences, read from the file just before the rows.
     */
    int sequenceCount;
    /**
     * Each row is laid out as total length, module count, rect count and point count, then four
     * header ints, then the modules, rects and points. Modules and rects take four ints each and
     * points take two.
     */
    int[][] frames;
    int frameCount;
    /**
     * One row of four ints per region, in file order. It is rebuilt only when bit 1 of the file's
     * flags is clear. Otherwise it keeps the previous sprite's rows (or stays null) while
     * regionCount still takes the new file's value.
     */
    int[][] regions;
    int regionCount;
    private boolean skipRegions;
    int reserveCount = 0;
    int reserveIndex = 0;
    boolean visible = true;
    
    /**
     * Set by loadAnimation before the sprite file is parsed; id 36 and ids outside the switch
     * leave it unchanged.
     */
    public Image image;
    
    // Reads a sprite file: header, image regions, frames, then animation sequences.
    private void readSprite(final String path) {
        // Any exception, whether from a bad header, a short stream or a negative count reaching an
        // array allocation, is caught below and only printed, so the fields keep whatever was
        // assigned before the failure.
        try
        {
            // Passes the String class along with the path to GameCanvas.openResource, which
            // supplies the stream.
            final InputStream stream = GameCanvas.openResource(("").getClass(), path);
            // DataInputStream reads every int as four big-endian bytes, so the file must use that
            // order throughout.
            final DataInputStream in = new DataInputStream(stream);
            int magic;
            // A mismatch here throws before any table field is touched, so the previous sprite's
            // tables stay intact.
            if ((magic = in.readInt()) != 1397772888)
            {
                throw new Exception("invalid SpriteX format\n");
            }
            byte version;
            // The single version byte must equal 33; any other value is rejected the same way.
            if ((version = in.readByte()) != 33)
            {
                throw new Exception("version no matching\n");
            }
            byte flags;
            // Bit 0 of the flags byte must be set, or the load stops here.
            if (((flags = in.readByte()) & 0x1) != 0x1)
            {
                throw new Exception("byte sequence error\n");
            }
            // skipRegions follows bit 1 of each file's flags.
            this.skipRegions = false;
            if ((flags & 0x2) != 0x0)
            {
                this.skipRegions = true;
            }
            // The count is read even when regions are skipped. The next read is then the frame
            // count, so a file with bit 1 set must carry no region ints after this one.
            this.regionCount = in.readInt();
            if (!this.skipRegions)
            {
                this.regions = new int[this.regionCount][4];
                for (int i = 0; i < this.regionCount; ++i)
                {
                    this.regions[i][0] = in.readInt();
                    this.regions[i][1] = in.readInt();
                    this.regions[i][2] = in.readInt();
                    this.regions[i][3] = in.readInt();
                }
            }
            this.frameCount = in.readInt();
            // Rows are sized per frame, so frames is a jagged array whose row lengths vary.
            this.frames = new int[this.frameCount][];
            for (int i = 0; i < this.frameCount; ++i)
            {
                final int moduleCount = in.readInt();
                final int rectCount = in.readInt();
                final int pointCount = in.readInt();
                // 8 header ints, 4 ints per module and rect, 2 ints per point
                final int frameSize = 8 + (moduleCount << 2) + (rectCount << 2) + (pointCount << 1);
                this.frames[i] = new int[frameSize];
                // Slot 0 repeats the row length, and slots 1 to 3 keep the counts needed to find
                // where each section starts.
                this.frames[i][0] = frameSize;
                this.frames[i][1] = moduleCount;
                this.frames[i][2] = rectCount;
                this.frames[i][3] = pointCount;
                // Four more ints follow the counts in the file and fill slots 4 to 7.
                this.frames[i][4] = in.readInt();
                this.frames[i][5] = in.readInt();
                this.frames[i][6] = in.readInt();
                this.frames[i][7] = in.readInt();
                // j walks the three sections in turn and ends equal to frameSize once the last
                // point is stored.
                int j = 8;
                for (int k = 0; k < moduleCount; ++k)
                {
                    this.frames[i][j + 0] = in.readInt();
                    this.frames[i][j + 1] = in.readInt();
                    this.frames[i][j + 2] = in.readInt();
                    this.frames[i][j + 3] = in.readInt();
                    j += 4;
                }
                for (int k = 0; k < rectCount; ++k)
                {
                    this.frames[i][j + 0] = in.readInt();
                    this.frames[i][j + 1] = in.readInt();
                    this.frames[i][j + 2] = in.readInt();
                    this.frames[i][j + 3] = in.readInt();
                    j += 4;
                }
                for (int k = 0; k < pointCount; ++k)
                {
                    this.frames[i][j + 0] = in.readInt();
                    this.frames[i][j + 1] = in.readInt();
                    j += 2;
                }
            }
            this.sequenceCount = in.readInt();
            this.sequences = new int[this.sequenceCount][];
            for (int i = 0; i < this.sequenceCount; ++i)
            {
                final int length = in.readInt();
                // The mode is one byte, sign-extended when stored as an int in slot 2; only the
                // value 1 selects the paired layout.
                final byte mode = in.readByte();
                // mode 1 stores two ints per entry, otherwise one
                final int size = 4 + ((mode == 1) ? (length << 1) : length);
                this.sequences[i] = new int[size];
                this.sequences[i][0] = size;
                this.sequences[i][1] = length;
                this.sequences[i][2] = mode;
                // One int follows the mode byte in the file and fills slot 3 before the entries
                // begin.
                this.sequences[i][3] = in.readInt();
                int offset = 4;
                if (mode == 1)
                {
                    for (int l = 0; l < length; ++l)
                    {
                        this.sequences[i][offset] = in.readInt();
                        this.sequences[i][offset + 1] = in.readInt();
                        offset += 2;
                    }
                }
                else
                {
                    for (int l = 0; l < length; ++l)
                    {
                        this.sequences[i][offset] = in.readInt();
                        ++offset;
                    }
                }
            }
            stream.close();
        }
        catch (Exception ex)
        {
            // The failure is only printed. Callers get no signal, so after a bad file the tables
            // may not match the requested sprite.
            ex.printStackTrace();
        }
    }
    
    /**
     * Maps an id from 0 to 50 to an image and a sprite file, loading the image first and then
     * parsing the file into this object's tables. Id 36 and ids outside that range do nothing
     * beyond the garbage-collection request.
     */
    public final void loadAnimation(final int id) {
        // Requests a garbage collection before the new image and tables are allocated. The current
        // image and arrays are still referenced by this object at this point, so only other
        // unreachable objects can be reclaimed.
        System.gc();
        switch (id)
        {
            case 0:
            	// Each case pairs a loadImageFile call, taking a .bmi resource name and an entry
            	// name, with the sprite path read right after it.
            	this.image = GameCanvas.loadImageFile("res_hero.bmi", "role_hero");
            	readSprite("/ani/nokia/ani_hero.sprite");
            	break;
            	
            case 1:
            	this.image = GameCanvas.loadImageFile("res_npc.bmi", "role_smr");
            	readSprite("/ani/nokia/ani_smr.sprite");
            	break;
            	
            case 2:
	        	this.image = GameCanvas.loadImageFile("res_npc.bmi", "role_child");
	        	readSprite("/ani/nokia/ani_child.sprite");
	        	break;
            	
            case 3:
	        	this.image = GameCanvas.loadImageFile("res_npc.bmi", "role_xiaoying");
	        	readSprite("/ani/nokia/ani_xiaoying.sprite");
	        	break;
	        	
            case 4:
                this.image = GameCanvas.loadImageFile("res_boss.bmi", "role_boss1");
                readSprite("/ani/nokia/ani_boss1.sprite");
                break;
            	
            case 5:
	        	this.image = GameCanvas.loadImageFile("res_boss.bmi", "role_boss2");
	        	readSprite("/ani/nokia/ani_boss2.sprite");
	        	break;
	        	
            case 6:
            	this.image = GameCanvas.loadImageFile("res_boss.bmi", "role_boss3");
            	readSprite("/ani/nokia/ani_boss3.sprite");
            	break;
            	
            case 7:
                this.image = GameCanvas.loadImageFile("res_enemy.bmi", "role_shouruo1");
                readSprite("/ani/nokia/ani_shouruo1.sprite");
            	break;
            	
            case 8:
		        this.image = GameCanvas.loadImageFile("res_enemy.bmi", "role_shouruo2");
		        readSprite("/ani/nokia/ani_shouruo2.sprite");
	        	break;
	        	
	        case 9:
	        	this.image = GameCanvas.loadImageFile("res_enemy.bmi", "role_fit");
	        	readSprite("/ani/nokia/ani_fit.sprite");
	        	break;
	        	
	        case 10:
	        	this.image = GameCanvas.loadImageFile("res_enemy.bmi", "role_fit2");
	        	readSprite("/ani/nokia/ani_fit2.sprite");
	        	break;
	        	
	        case 11:
	        	this.image = GameCanvas.loadImageFile("res_enemy.bmi", "role_mm1");
	        	readSprite("/ani/nokia/ani_mm1.sprite");
	        	break;
	        	
	        case 12:
	        	this.image = GameCanvas.loadImageFile("res_enemy.bmi", "role_mm2");
	        	readSprite("/ani/nokia/ani_mm2.sprite");
	        	break;
	        	
	        case 13:
		        this.image = GameCanvas.loadImageFile("res_enemy.bmi", "role_strong1");
		        readSprite("/ani/nokia/ani_strong1.sprite");
	        	break;
	        	
	        case 14:
		        this.image = GameCanvas.loadImageFile("res_eff.bmi", "eff_attack");
		        readSprite("/ani/nokia/ani_effattack.sprite");
	        	break;
	        	
	        case 15:
	        	this.image = GameCanvas.loadImageFile("res_hero.bmi", "hero_eff_x");
	        	readSprite("/ani/nokia/ani_eff_x.sprite");
	        	break;
	        	
	        case 16:
		        this.image = GameCanvas.loadImageFile("res_hero.bmi", "hero_sword");
		        readSprite("/ani/nokia/ani_sword.sprite");
	        	break;
	        	
	        case 17:
	        	this.image = GameCanvas.loadImageFile("res_hero.bmi", "hero_eff");
	        	readSprite("/ani/nokia/ani_hero_eff.sprite");
	        	break;
	        	
	        case 18:
	            this.image = GameCanvas.loadImageFile("res_ui.bmi", "ui_point");
	            readSprite("/ani/nokia/ani_point.sprite");
	        	break;
	        	
	        case 19:
		        this.image = GameCanvas.loadImageFile("res_object.bmi", "object_brick01");
		        readSprite("/ani/nokia/ani_brick01.sprite");
	        	break;
	        	
	        case 20:
	        	this.image = GameCanvas.loadImageFile("res_hero.bmi", "hero_skill_sjl");
	        	readSprite("/ani/nokia/ani_sjl.sprite");
	        	break;
	        	
	        case 21:
	        	this.image = GameCanvas.loadImageFile("res_hero.bmi", "hero_skill_syz");
	        	readSprite("/ani/nokia/ani_syz.sprite");
	        	break;

	        case 22:
	        	this.image = GameCanvas.loadImageFile("res_eff.bmi", "eff_skill_cd");
	        	readSprite("/ani/nokia/ani_skill_point.sprite");
	        	break;
	        	
	        case 23:
		        this.image = GameCanvas.loadImageFile("res_eff.bmi", "eff_skill_cd");
		        readSprite("/ani/nokia/ani_skill_point.sprite");
	        	break;
	        	
	        case 24:
	        	// This id alone loads its image through Utils.loadImage with a single name instead
	        	// of a .bmi resource and entry.
	        	this.image = Utils.loadImage("jm_eff");
	        	readSprite("/ani/nokia/ani_eff_up.sprite");
	        	break;
	        	
	        case 25:
	        	this.image = GameCanvas.loadImageFile("res_object.bmi", "object_tree");
		        readSprite("/ani/nokia/ani_trap1.sprite");
		        break;
	        	
	        case 26:
	        	this.image = GameCanvas.loadImageFile("res_object.bmi", "object_map_stone");
	        	readSprite("/ani/nokia/ani_map_stone.sprite");
	        	break;
	        	
	        case 27:
	        	this.image = GameCanvas.loadImageFile("res_eff.bmi", "eff_boss1");
	        	readSprite("/ani/nokia/ani_eff.sprite");
	        	break;
	        	
	        case 28:
		        this.image = GameCanvas.loadImageFile("res_ele.bmi", "ele_mm_feibiao1");
		        readSprite("/ani/nokia/ani_feibiao1.sprite");
	        	break;
	        	
	        case 29:
		        this.image = GameCanvas.loadImageFile("res_ele.bmi", "ele_boom1");
		        readSprite("/ani/nokia/ani_boom1.sprite");
	        	break;
	        	
	        case 30:
		        this.image = GameCanvas.loadImageFile("res_ele.bmi", "ele_owl");
		        readSprite("/ani/nokia/ani_owl.sprite");
	        	break;
	        	
	        case 31:
	        	this.image = GameCanvas.loadImageFile("res_object.bmi", "object_lion");
	        	readSprite("/ani/nokia/ani_lions.sprite");
	        	break;
	        	
	        case 32:
		        this.image = GameCanvas.loadImageFile("res_object.bmi", "object_table_vase");
		        readSprite("/ani/nokia/ani_table.sprite");
		        break;
		        
	        case 33:
	        	this.image = GameCanvas.loadImageFile("res_object.bmi", "object_table_vase");
	        	readSprite("/ani/nokia/ani_vase.sprite");
	        	break;
	        	 
	        case 34:
	            this.image = GameCanvas.loadImageFile("res_ele.bmi", "ele_roll_wood");
		        readSprite("/ani/nokia/ani_roll_wood.sprite");
		        break;
		        
	        case 35:
	        	this.image = GameCanvas.loadImageFile("res_ele.bmi", "ele_dici");
	        	readSprite("/ani/nokia/ani_dici.sprite");
	        	break;
	        	
	        // Id 36 assigns nothing, so the image and tables keep the values from the previous
	        // load.
	        case 36:
		        break;
		        
	        case 37:
	            this.image = GameCanvas.loadImageFile("res_item.bmi", "item_pick");
		        readSprite("/ani/nokia/ani_item_pick.sprite");
		        break;
		        
	        case 38:
	            this.image = GameCanvas.loadImageFile("res_ele.bmi", "ele_shoot_arrow");
		        readSprite("/ani/nokia/ani_shoot_arrow.sprite");
		        break;
		
	        case 39:
	            this.image = GameCanvas.loadImageFile("res_ele.bmi", "ele_arrow");
		        readSprite("/ani/nokia/ani_arrow.sprite");
		        break;
		        
	        case 40:
	            this.image = GameCanvas.loadImageFile("res_ele.bmi", "ele_boss2_sword");
		        readSprite("/ani/nokia/ani_boss2_sword.sprite");
		        break;
		        
	        case 41:
	        	this.image = GameCanvas.loadImageFile("res_object.bmi", "object_trap2");
	        	readSprite("/ani/nokia/ani_trap2.sprite");
	        	break;
	        	
	        case 42:
	        	this.image = GameCanvas.loadImageFile("res_eff.bmi", "eff_smoke");
	        	readSprite("/ani/nokia/ani_smoke.sprite");
	        	break;
	        		
	        case 43:
		        this.image = GameCanvas.loadImageFile("res_eff.bmi", "eff_smr_skill_cjb");
		        readSprite("/ani/nokia/ani_cjb.sprite");
		        break;
		        
	        case 44:
		        this.image = GameCanvas.loadImageFile("res_ele.bmi", "ele_smr_skill_ls");
		        readSprite("/ani/nokia/ani_ls.sprite");
		        break;
		        
	        case 45:
		        this.image = GameCanvas.loadImageFile("res_eff.bmi", "eff_smr_skill_light");
		        readSprite("/ani/nokia/ani_ld.sprite");
		        break;
		        
	        case 46:
		        this.image = GameCanvas.loadImageFile("res_ele.bmi", "ele_smr_skill_ls_smoke");
		        readSprite("/ani/nokia/ani_ls_smoke.sprite");
		        break;
	        	
	        case 47:
	        	this.image = GameCanvas.loadImageFile("res_eff.bmi", "eff_boss3_death");
	        	readSprite("/ani/nokia/ani_boss3_death.sprite");
	        	break;
	        	
	        case 48:
	        	this.image = GameCanvas.loadImageFile("res_eff.bmi", "eff_smr_skill_light");
	        	readSprite("/ani/nokia/ani_ld.sprite");
	        	break;
	        // Id 50 is the highest id handled; larger ids fall through the switch without changing
	        // anything.
	        case 49:
		        this.image = GameCanvas.loadImageFile("res_hero.bmi", "hero_skill_ntr");
		        readSprite("/ani/nokia/ani_ntr.sprite");
		        break;
	        case 50:
	            this.image = GameCanvas.loadImageFile("res_ele.bmi", "ele_dog");
	            readSprite("/ani/nokia/ani_dog.sprite");
	            break;
        }
    }
}
