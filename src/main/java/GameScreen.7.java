import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
	private static final int SLOTS_WIDTH_PIXEL=10;
	private static final int BOARD_ORIGIN_X=48;
	private static final int BOARD_ORIGIN_Y=92;
	private static final int CELL_SPACE=15;
	private static final int MAX_COLOR_PHASE=11;

	public static int[] palette;
	public static int imageWidth;
	public static int imageHeight;
	public static final byte[] iendChunkType="IEND".getBytes();
	public static final byte[] idatChunkType="IDAT".getBytes();
	public static int dataLength;
	public static int stepSize=1;
	public static int keyState;
	public static int lastKey;
	public static Graphics screenGraphics=null;
	public static int mode=0;
	public static boolean soundOn;
	public static byte[] saveData;
	public static boolean vibrationOn;
	public static String[] labels=new String[80];
	public static int[] keyQueue=new int[20];
	public static int frameCount=0;
	public static Graphics bufferGraphics;
	public static Graphics altGraphics;
	public static ByteArrayOutputStream outBuffer;
	public static DataOutputStream outStream;
	public static boolean repaintRequested;
	public static int screenWidth;
	public static int screenHeight;
	public static int menuIndex;
	public static int tickCount;
	public static byte[] imageBytes;
	public static boolean eventSerial;
	public static int backgroundIndex;
	public static int textX;
	public static int textY;
	public static int textWidth;
	public static int textHeight;
	public static int lineHeight;
	public static int fontHeight;
	public static int charWidth;
	public static int boxX;
	public static int boxY;
	public static int boxWidth;
	public static int boxHeight;
	public static int scrollPos;
	public static int scrollMax;
	public static int selectedIndex;
	public static int now;
	public static int frameDelta;
	public static Cell[] cells;
	public static int[] order;
	public static int slotFrame;
	public static int activeSlots;
	public static Move[] moves;
	public static boolean[] regionMarked;
	public static int focusIndex;
	public static int[] blockedColors;
	public static int minColor;
	public static int column_count3;
	public static String levelLabel;
	public static int levelIndex;
	public static int colorCount;
	public static int difficultyLevel;
	public static int bestCombo;
	public static int scrollY;
	public static int barWidth;
	public static int maxTime;
	public static boolean isMoving;
	public static int barMaxWidth;
	public static int barOffset;
	public static int specialCellCount;
	public static int timeBonus;
	public static int hintTimer;
	public static boolean hintShown;
	public static boolean failed;
	public static boolean wantsNext;
	public static int languageIndex;
	public static int[] bonusLevelData;
	public static int[] levelData01;
	public static int[] hintTable;
	public static int[] angleTable;
	public static int[] levelData04;
	public static int[] levelData05;
	public static int[] levelData06;
	public static int[] levelData07;
	public static int[] levelData08;
	public static int[] levelData09;
	public static int[] levelData10;
	public static int[] levelData11;
	public static int[] levelData12;
	public static int[] levelData13;
	public static int[] levelData14;
	public static int[] levelData15;
	public static int[] levelData16;
	public static int[] levelData17;
	public static int[] levelData18;
	public static int[] levelData19;
	public static int[] levelData20;
	public static int[] levelData21;
	public static int[] levelData22;
	public static int[] levelData23;
	public static int[] levelData24;
	public static int[] levelData25;
	public static int[] levelData26;
	public static int[] levelData27;
	public static int[] levelData28;
	public static int[] levelData29;
	public static int[] levelData30;
	public static int[] levelData31;
	public static int[] levelData32;
	public static int[] levelData33;
	public static int[] levelData34;
	public static int[] levelData35;
	public static int[] levelData36;
	public static int[] levelData37;
	public static int[] levelData38;
	public static int[] levelData39;
	public static int[] levelData40;
	public static int bonusStart;
	public static int hintCount;
	public static int hintIndex;
	public static boolean needsRedraw;
	public static int totalScore;
	public static boolean[] cellFilled;
	public static int[] gridCells;
	public static boolean autoPlay;
	public static boolean timeUp;
	public static boolean flagH;
	public static int saveSlot;
	public static boolean firstRunDone;
	public static short[] sineTable;

	// Animation state of one board slot; velocities and alpha are 16.16 fixed point.
	static final class Cell{
		public int phase;
		public int index;
		public int velocity_x;
		public int velocity_y;
		public int alpha;
		public int origin_x;
		public int origin_y;
		public int start_time;
		public int life_time;
		public int sprite_cmd;
		public int weight;
	}

	// Sparks fly outward first, then turn into gray smoke puffs; sineTable holds 512 steps scaled by 1<<14.
	private static void drawBurst(int x,int y,int radius,int puffSize,int elapsed,int duration,int color,int seed){
		int count=(radius>>2)+seed%6;
		for(int i=0;i<count;i++){
			int angle=(25*(seed%3)+i*i*44)&0x1ff;
			int sinIndex=angle&0x1ff;
			// Adding 128 steps, a quarter of 512, turns the sine lookup into a cosine.
			int cosIndex=(angle+128)&0x1ff;
			int t=elapsed-i*50;
			if(t>0){
				int span=duration-i*100;
				// Guards the divisions below against a zero or negative span.
				if(span<=0) span=1;
				// Spark i starts 50 ms late and stays a spark until half its span less i*100 ms.
				if(t<(span>>1)-i*100){
					int dist=5*radius*t/span;
					int wobble=sineTable[(512*t/span)&0x1ff]*((radius>>1)*(1+i%3))>>14;
					int px=x+(sineTable[cosIndex]*dist>>14)+wobble;
					int py=y-(sineTable[sinIndex]*dist>>14)-wobble;
					bufferGraphics.setColor(color);
					bufferGraphics.fillRect(px-1,py-1,2,2);
				}else{
					int dist=5*radius*(span>>1)/span;
					int drift=sineTable[(256*t/span-128)&0x1ff]*radius>>14;
					int px=x+(sineTable[cosIndex]*dist>>14);
					int py=y-(sineTable[sinIndex]*dist>>14);
					int size=puffSize*12/10*(span-t)/span;
					if(size<=0) size=1;
					bufferGraphics.setColor(13421772);
					bufferGraphics.fillArc(px-(size>>1),py-(size>>1),size,size,0,360);
					bufferGraphics.fillArc(px-(size>>1)+drift,py-(size>>1)-drift,size,size,0,360);
				}
			}
		}
	}
	
	private static void initslots(){
	
		if(!firstRunDone){
			cells=new Cell[100];
			order=new int[100];
	
			for(int i=0;i<100;i++){
				(cells[i])=new Cell();
				resetSlot(i);
			}
			fillSlotOrder();
			initSpeedScale();		
		}
		// resetSlot decrements activeSlots once per slot through clearSlot, so the counter is
		// zeroed after the loop; zeroing it before would leave it at -100.
		activeSlots=0;		
	
	}
	
	private static void initSpeedScale(){
		// Worked value: (7680-4608)*15/12 = 3840.
		slotFrame=7680;
		slotFrame-=4608;
		slotFrame*=15;
		slotFrame/=12;
		if(slotFrame<=0) slotFrame=512;
	}
	private static void resetSlot(int index){
		(cells[index]).phase=0;
		(cells[index]).index=0;
		clearSlot(cells[index]);
	}
	private static void clearSlot(Cell slot){
		(slot).velocity_x=(slot).velocity_y=(slot).alpha=
			(slot).origin_x=(slot).origin_y=
			(slot).start_time=(slot).life_time=0;			
		(slot).sprite_cmd=-1;
		(slot).weight=0;
		activeSlots--;
	}

	
	private static void launchSlot(int x,int y,int new_x,int new_y){

		// Duration is 200 ms per cell of the longer axis distance, at least 500: a move of 3 cells
		// takes 600 ms.
		int length=maxInt(absValue(x-new_x), absValue(y-new_y));
		int time=200*length;
		if(time<500) time=500;

		// The slot is keyed by its destination; origin holds the start position in pixels, and
		// alpha 65536 is 1.0 in 16.16.
		Cell slot=cells[new_y*SLOTS_WIDTH_PIXEL+new_x];
		slot.alpha=65536;
		slot.origin_x=BOARD_ORIGIN_X+CELL_SPACE*x;
		slot.origin_y=BOARD_ORIGIN_Y+CELL_SPACE*y;
		activateSlot(slot,2,time,256);		
	}
	
	private static void setSlotVelocity(int x,int y,int velocity,int time,int axis,int gravity){
		Cell slot=(cells[y*SLOTS_WIDTH_PIXEL+x]);
		
		// Axis 0 and 1 set one offset, axis 2 sets the lift and a diagonal shift of 3/4 of it and
		// runs as command 3.
		if(axis==1) slot.velocity_y=velocity<<16;
		else if(axis==0) slot.velocity_x=velocity<<16;
		else if(axis==2){
			slot.alpha=velocity<<16;
			slot.velocity_x=slot.alpha*3>>2;
			slot.velocity_y=-(slot.alpha*3>>2);					
		}
		activateSlot(slot,axis==2?3:0,time,gravity);
	}
	
	private static void copySlot(int source,int dest){
		Cell src=cells[source];
		Cell snk=cells[dest];
		snk.velocity_x=src.velocity_x;
		snk.velocity_y=src.velocity_y;
		snk.alpha=src.alpha;
		snk.origin_x=src.origin_x;
		snk.origin_y=src.origin_y;
		snk.start_time=src.start_time;
		snk.life_time=src.life_time;
		snk.sprite_cmd=src.sprite_cmd;
		snk.weight=src.weight;
	}
	private static void activateSlot(Cell slot,int command,int time,int gravity){
		(slot).sprite_cmd=command;
		(slot).life_time=time;
		(slot).start_time=now;
		(slot).weight=gravity;
		activeSlots++;
	}
	
	private static void updateSlots(){
		boolean needSort=false;

		for(int i=0;i<100;i++){
			Cell slot=(cells[i]);
			// A slot takes part only while some offset is nonzero; when all reach zero it is
			// finished.
			if(slot.velocity_x!=0||slot.velocity_y!=0||slot.alpha!=0){
				boolean show_particle=false;
				int time=now-slot.start_time;

				if(time>=slot.life_time){
					finishSlot(slot,i);
					needSort=true;
				}else{

					switch(slot.sprite_cmd){
					case 2:
						show_particle=true;
						// The index runs from 0 to about 255, half of the 512-step circle, so the
						// lift rises and falls back with a peak of 30 px at mid-flight.
						slot.alpha=(sineTable[((time*511)/(slot.life_time<<1))&0x1ff]*30)>>14;
						slot.alpha<<=16;
						if(slot.alpha<0) slot.alpha=0;
						int x=slot.origin_x-(BOARD_ORIGIN_X+CELL_SPACE*(i%SLOTS_WIDTH_PIXEL));
						int y=slot.origin_y-(BOARD_ORIGIN_Y+CELL_SPACE*(i/SLOTS_WIDTH_PIXEL));
						// The offset back to the start shrinks linearly to zero over life_time,
						// with 3/4 of the lift added diagonally.
						slot.velocity_x=scaleOffset(x,time,slot.life_time)+
								(slot.alpha*3>>2);
						slot.velocity_y=scaleOffset(y,time,slot.life_time)-
								(slot.alpha*3>>2);
						
						needSort=true;
						break;
					case 3:
						if(slot.alpha!=0){
							show_particle=true;
							// The lift decays linearly from 120 px to 0 over life_time.
							slot.alpha=scaleOffset(120,time,slot.life_time);
							if(slot.alpha<0) slot.alpha=0;
							slot.velocity_x=slot.alpha*3>>2;
							slot.velocity_y=-(slot.alpha*3>>2);
							
							needSort=true;
						}
						break;
					default:	
						break;
					}
				}

				// slow down ordinary moves each frame
				if(show_particle==false&&slot.velocity_x!=0){
					// The slowdown per frame is slotFrame*frameDelta*weight>>8 in 16.16; with
					// slotFrame 3840, frameDelta 50 and weight 256 that is 192000, about 2.9 px.
					// The product stays within int only while frameDelta is below about 2184.
					slot.velocity_x=shrinkToward(slot.velocity_x,((slotFrame*frameDelta)*slot.weight)>>8)+(slot.alpha*3>>2);
				}
				if(show_particle==false&&slot.velocity_y!=0){
					slot.velocity_y=shrinkToward(slot.velocity_y,((slotFrame*frameDelta)*slot.weight)>>8)-(slot.alpha*3>>2);
					needSort=true;
				}
				if(slot.velocity_x==0&&slot.velocity_y==0&&slot.alpha==0){
					finishSlot(slot,i);
				}
			}
		}
		if(needSort==true) sortSlots(0,99);
	}
	
	private static void finishSlot(Cell slot,int slotno){
		int x=slotno%10;
		int y=slotno/10;
		if(slot.sprite_cmd==3||slot.sprite_cmd==2){
			spawnParticle(2,150,BOARD_ORIGIN_X+CELL_SPACE*x,BOARD_ORIGIN_Y+CELL_SPACE*y,0,0);
		}
		// play the landing sound at most every 200 ms
		if(slot.phase!=6&&!eventSerial&&now-backgroundIndex>=200) {
			playCue(9,2,1);
			backgroundIndex=now;
		}
		

		// The slot is cleared before it is redrawn so it is drawn at its resting place.
		clearSlot(slot);
		releaseSlot(slotno);
		redrawSlot(x,y,true,true);
	}
	/**
	 * Linear fall from offset at n=0 to 0 at n=d, returned in 16.16; offset 30, n 100, d 300 gives
	 * 20<<16. d must be nonzero.
	 */
	private static int scaleOffset(int offset,int n,int d){
		int steps=(offset-(n*offset/d))<<16;
		return steps;
	}
	private static int shrinkToward(int value,int amount){
		if(value>0) return maxInt(value-amount,0);
		else return minInt(value+amount,0);
	}
	private static void fillSlotOrder(){
		int k=0;
		// Rows top to bottom, each right to left: order[0] is 9, order[9] is 0, order[10] is 19.
		for(int j=0;j<10;j++)
			for(int i=SLOTS_WIDTH_PIXEL-1;i>=0;i--,k++) order[k]=j*SLOTS_WIDTH_PIXEL+i;
	}
	
	// Quicksort of the drawing order.
	private static void sortSlots(int l,int r){
		int i=l;
		int j=r;
		int med=(l+r)>>1;
		while(true){
			// Each element is compared with whatever currently sits at the middle position of
			// order.
			if(compareSlots(i,med)<0) i++;
			else{
				while(compareSlots(j,med)>0) j--;
				if(i<=j){
					if(i!=j){
						int tmp=order[i];
						order[i]=order[j];
						order[j]=tmp;
					}
					i++;
					j--;
				}
				if(i>j) break;
			}
		}
		if(l<j) sortSlots(l, j);
		if(i<r) sortSlots(i, r);
	}
	
	// Orders by height first, then by screen row, then right to left.
	private static int compareSlots(int lhs,int rhs){
		int lslot=order[lhs];
		int rslot=order[rhs];
		int lslot_y=lslot/10;
		int lslot_x=lslot%10;
		int rslot_y=rslot/10;
		int rslot_x=rslot%10;
		Cell lh=cells[lslot];
		Cell rh=cells[rslot];
		int lh_vely=lh.velocity_y>>16;
		// A nonzero vertical offset is rounded to the next cell step: 20 gives 15+15=30 and -7
		// gives 0+15=15.
		if(lh_vely!=0) lh_vely=(lh_vely/CELL_SPACE)*CELL_SPACE+CELL_SPACE;
		int rh_vely=rh.velocity_y>>16;
		if(rh_vely!=0) rh_vely=(rh_vely/CELL_SPACE)*CELL_SPACE+CELL_SPACE;
		
		int lh_x=BOARD_ORIGIN_X+lslot_x*CELL_SPACE+
				(lh.velocity_x>>16);
		
		int lh_y=(BOARD_ORIGIN_Y+lslot_y*CELL_SPACE)+lh_vely;
		// Vertical positions are clamped to 92..227 so far-off slots sort at the board edge.
		if(lh_y<BOARD_ORIGIN_Y) lh_y=BOARD_ORIGIN_Y;
		else if(lh_y>227) lh_y=227;

				
		// Lift in whole pixels, capped at 15.
		int lh_z=lh.alpha>>16;
		if(lh_z>15) lh_z=15;
		
		int rh_x=BOARD_ORIGIN_X+rslot_x*CELL_SPACE+
				(rh.velocity_x>>16);
		int rh_y=(BOARD_ORIGIN_Y+rslot_y*CELL_SPACE)+rh_vely;

		if(rh_y<BOARD_ORIGIN_Y) rh_y=BOARD_ORIGIN_Y;
		else if(rh_y>227) rh_y=227;

		int rh_z=rh.alpha>>16;
		if(rh_z>15) rh_z=15;
		
		if(lh_z==rh_z) if(lh_y==rh_y) return rh_x-lh_x;
					   else 		  return lh_y-rh_y;
			else			  return lh_z-rh_z;
	}
	
	private static void clearRegionMarks(){
		for(int i=0;i<regionMarked.length;i++){
			regionMarked[i]=false;
		}
	}
	

	private static void clearRegions(){
		for(int i=0;i<=focusIndex;i++){
			moves[i].color=0;
			moves[i].x=moves[i].y=-1;
		}
		// -1 means moves holds no entries; hasRegion and floodFill scan only up to focusIndex.
		focusIndex=-1;
	}

	private static int countRegion(int x,int y){
		return floodFill(x,y,0,false);
	}
	private static boolean hasRegion(int x,int y){
		for(int i=0;i<=focusIndex;i++)
			if(moves[i].x==x&&moves[i].y==y) return true;
		return false;
	}
	// Collects the connected cells of one color into moves and returns their count.
	private static int floodFill(int x,int y,int now,boolean mark){
		// Cells already in moves are skipped, which keeps the recursion from looping between
		// neighbours.
		if(hasRegion(x,y)==true) return now;
		int tmp_color;
		if(canJoinRegion((tmp_color=cells[y*10+x].phase),x,y)==false) return now;
		now++;
		focusIndex++;
		moves[focusIndex].color=tmp_color;
		moves[focusIndex].x=x;
		moves[focusIndex].y=y;
		if(mark==true)
			regionMarked[y*10+x]=true;
		
		if(y>0&&cells[(y-1)*10+x].phase==tmp_color)
			now=floodFill(x,y-1,now,mark);
		if(y<10-1&&cells[(y+1)*10+x].phase==tmp_color)
			now=floodFill(x,y+1,now,mark);
		if(x<10-1&&cells[y*10+x+1].phase==tmp_color)
			now=floodFill(x+1,y,now,mark);
		if(x>0&&cells[y*10+x-1].phase==tmp_color)
			now=floodFill(x-1,y,now,mark);
		
		
		return now;
	}
	
	

	private static boolean canJoinRegion(int colorno,int x,int y){
		if(colorno==0) return false;
		else if(colorno<minColor||column_count3<colorno) return false;		
		for(int i=0;i<blockedColors.length;i++){
			if(blockedColors[i]==colorno) return false;
		}
		boolean ishave=false;
		if(cells[y*10+x].velocity_x!=0||cells[y*10+x].velocity_y!=0) ishave=true;
		return(ishave==true)?false:true;
		
	}
	
	private static void resetProgress(){
		barMaxWidth=barOffset=0;
		levelIndex=0;
		// The label is one-based, so level index 0 shows as "1".
		levelLabel=new StringBuffer().append((levelIndex+1)).toString();
		colorCount=0;
		failed=false;
		wantsNext=false;
		initLevelTables();
	}

	private static void restartLevel(){
		hintTimer=0;
		hintShown=false;
		loadLevel();
		{
			setMode(levelIndex);
		}

	}

	private static void setLevel(int num){
		languageIndex=num;
		levelIndex=num;
		levelLabel=new StringBuffer().append((levelIndex+1)).toString();			
	}

	private static void loadLevel(){
		// Progress is saved before every level but the first, and never in autoPlay.
		if(levelIndex!=0&&autoPlay==false) saveGame();

		timeBonus=0;
		// Layout: [0] and [4] are seconds scaled to ms, [1], [2] and [3] are single values, and
		// [5..104] are the 100 cell phases row by row.
		final int[] data=(autoPlay==true)?bonusLevelData:getLevelData(levelIndex);
		difficultyLevel=data[0]*1000;
		bestCombo=data[1];
		scrollY=data[2];

		loadLevel(data[3]);
		
		barWidth=0;
		isMoving=false;
		maxTime=data[4]*1000;

		for(int i=0;i<(SLOTS_WIDTH_PIXEL*SLOTS_WIDTH_PIXEL);i++) cells[i].phase=data[5+i];
		fillSlotOrder();
		// Bits 4-7 and 8-11 of index are cleared; applyLevelRewards sets bits 8-11 again for
		// marked cells.
		for(int i=0;i<(SLOTS_WIDTH_PIXEL*SLOTS_WIDTH_PIXEL);i++) cells[i].index&=~(0xf<<4);
		for(int i=0;i<(SLOTS_WIDTH_PIXEL*SLOTS_WIDTH_PIXEL);i++) cells[i].index&=~(0xf<<8);		
		if(autoPlay==false){
			applyLevelRewards();
		}

		gridCells=null;
		gridCells=fillInts(specialCellCount,-1);
	
		final int LOAD_RICE_CRITICLE=(autoPlay==false)?150000:60000;
		// maxTime 90000 with the 150000 limit gives 90000*128/150000 = 76.
		barMaxWidth=(maxTime<<7)/LOAD_RICE_CRITICLE;


		failed=false;
		wantsNext=false;
		resetCounters();
	}

	private static int elapsedTime(){
		int now2=now-hintTimer;
		// After the time ran out, the reported time never falls below maxTime.
		if(flagH&&now2<maxTime) now2=maxTime;
		return now2;
	}
	
	// Values of 11 and above are marked cells; 7 becomes a random color in use.
	private static void applyLevelRewards(){
		specialCellCount=0;
		int blast_cnt=0;
		for(int i=0;i<4;i++) cellFilled[i]=true;
		colorCount=0;
		for(int i=0;i<SLOTS_WIDTH_PIXEL*SLOTS_WIDTH_PIXEL;i++){
			int phase;
			if((phase=cells[i].phase)>=MAX_COLOR_PHASE){
				// Marked values map down by 10: 13 becomes color 3.
				phase-=(MAX_COLOR_PHASE-1);
				cells[i].phase=phase;
				cells[i].index|=(0xf<<8);
			}
			// cellFilled[c-1] stays true until color c is first seen, so colorCount counts
			// distinct colors 1-4 present.
			if(1<=phase&&phase<=4&&cellFilled[phase-1]==true){
				cellFilled[phase-1]=false;
				colorCount++;				
			}else if(phase==6) specialCellCount++;
			else if(phase==7) blast_cnt++;
		}
		if(blast_cnt>0){
			int cnt=0;
			int ran_blast;
			for(int i=0;i<(SLOTS_WIDTH_PIXEL*SLOTS_WIDTH_PIXEL);i++){
				if(cells[i].phase==7){
					ran_blast=randomRange(1,1+colorCount-1);
					cells[i].phase=ran_blast;
					cnt++;					
				}
				// Stops scanning once every 7 found in the first pass has been replaced.
				if(cnt>=blast_cnt) break;
			}
		}
	}
	private static void tickTimer(){
		// The timer stands still while a move is running.
		if(isMoving==false) barWidth+=frameDelta;
		if(barWidth>maxTime){
			timeUp=true;
			flagH=true;
		}
	}
	private static void finishLevel(int clear_cnt){
		// 120 points per whole second left: maxTime 60000 with barWidth 45500 leaves 14 s, giving
		// 1680.
		timeBonus=120*((maxTime-barWidth)/1000);
		// Index 39 is the fortieth and last level.
		if(levelIndex>=39){
			totalScore+=timeBonus;
			wantsNext=true;
		}else{
			failed=true;
		}
		showNumber(5000,123,123,4);
		if(clear_cnt>saveData[5]){ 
			// The byte cast wraps counts above 127.
			saveData[5]=(byte)clear_cnt;
			persistScores();
		}
	}
	private static int computeBonus(){
		// The bonus counts up linearly over 1750 ms from bonusStart and then holds: after 875 ms
		// it is half of timeBonus.
		return minInt(timeBonus,((now-bonusStart)*timeBonus)/1750);
	}
	
	private static int[] getLevelData(int level){
		// level is zero-based; values outside 0..39 give null.
		switch(level+1){
		case 1:
			return levelData01;
		case 2:
			return hintTable;
		case 3:
			return angleTable;
		case 4:
			return levelData04;
		case 5:
			return levelData05;
		case 6:
			return levelData06;
		case 7:
			return levelData07;
		case 8:
			return levelData08;
		case 9:
			return levelData09;
		case 10:
			return levelData10;
		case 11:
			return levelData11;
		case 12:
			return levelData12;
		case 13:
			return levelData13;
		case 14:
			return levelData14;
		case 15:
			return levelData15;
		case 16:
			return levelData16;
		case 17:
			return levelData17;
		case 18:
			return levelData18;
		case 19:
			return levelData19;
		case 20:
			return levelData20;
		case 21:
			return levelData21;
		case 22:
			return levelData22;
		case 23:
			return levelData23;
		case 24:
			return levelData24;
		case 25:
			return levelData25;
		case 26:
			return levelData26;
		case 27:
			return levelData27;
		case 28:
			return levelData28;
		case 29:
			return levelData29;
		case 30:
			return levelData30;
		case 31:
			return levelData31;
		case 32:
			return levelData32;
		case 33:
			return levelData33;
		case 34:
			return levelData34;
		case 35:
			return levelData35;
		case 36:
			return levelData36;
		case 37:
			return levelData37;
		case 38:
			return levelData38;
		case 39:
			return levelData39;
		case 40:
			return levelData40;
		default:
			return null;
		}
	}

	private static void initLevelTables(){
		// Each table's second argument is 420 past the previous one; the bonus table's 17000
		// follows level 40's 16580+420.
		bonusLevelData=buildLevelTable(1,17000,420,null);
		levelData01=buildLevelTable(1,200,420,null);
		hintTable=buildLevelTable(1,620,420,null);
		angleTable=buildLevelTable(1,1040,420,null);
		levelData04=buildLevelTable(1,1460,420,null);
		levelData05=buildLevelTable(1,1880,420,null);
		levelData06=buildLevelTable(1,2300,420,null);
		levelData07=buildLevelTable(1,2720,420,null);
		levelData08=buildLevelTable(1,3140,420,null);
		levelData09=buildLevelTable(1,3560,420,null);
		levelData10=buildLevelTable(1,3980,420,null);
		levelData11=buildLevelTable(1,4400,420,null);
		levelData12=buildLevelTable(1,4820,420,null);
		levelData13=buildLevelTable(1,5240,420,null);
		levelData14=buildLevelTable(1,5660,420,null);
		levelData15=buildLevelTable(1,6080,420,null);
		levelData16=buildLevelTable(1,6500,420,null);
		levelData17=buildLevelTable(1,6920,420,null);
		levelData18=buildLevelTable(1,7340,420,null);
		levelData19=buildLevelTable(1,7760,420,null);
		levelData20=buildLevelTable(1,8180,420,null);
		levelData21=buildLevelTable(1,8600,420,null);
		levelData22=buildLevelTable(1,9020,420,null);
		levelData23=buildLevelTable(1,9440,420,null);
		levelData24=buildLevelTable(1,9860,420,null);
		levelData25=buildLevelTable(1,10280,420,null);
		levelData26=buildLevelTable(1,10700,420,null);
		levelData27=buildLevelTable(1,11120,420,null);
		levelData28=buildLevelTable(1,11540,420,null);
		levelData29=buildLevelTable(1,11960,420,null);
		levelData30=buildLevelTable(1,12380,420,null);
		levelData31=buildLevelTable(1,12800,420,null);
		levelData32=buildLevelTable(1,13220,420,null);
		levelData33=buildLevelTable(1,13640,420,null);
		levelData34=buildLevelTable(1,14060,420,null);
		levelData35=buildLevelTable(1,14480,420,null);
		levelData36=buildLevelTable(1,14900,420,null);
		levelData37=buildLevelTable(1,15320,420,null);
		levelData38=buildLevelTable(1,15740,420,null);
		levelData39=buildLevelTable(1,16160,420,null);
		levelData40=buildLevelTable(1,16580,420,null);
	}


	private static void resetState(){
		resetSelection();
		hintCount=0;
		hintIndex=0;
		needsRedraw=false;
		bonusStart=0;
		resetHitState();
	}

	
}
