package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import evsaria.Evsaria;

/** 游戏主类, 处理游戏的主要游戏流程。
 */
public final class GameMain
{
    /**游戏主类*/
    public Evsaria midlet;
    /**
     * Worker thread that owns the turn loop. This class reads its yetToAct bytes when saving,
     * hands it the load slot and exit request, and calls notifyWaiters to wake it.
     */
    public GameThread gameThread;

    //所选的势力
    public Faction faction;
    /**
     * Faction picked on the faction-choice screen. formAlliance allies with it, and
     * onBattleFinished passes its factionId to chooseSuccessor.
     */
    public Faction selectedFaction;
    //当前城市
    public City currentCity;
    //目标城市
    public City targetCity;
    //当前武将
    public General[] generals;
    //当前选中的武将
    public General selectedGeneral;
    /**
     * General returned by the latest single-pick list. It is the actor whose attributes feed the
     * rules rolls and whose portrait the result screens show.
     */
    public General targetGeneral;
    //选中的武将数量
    public byte generalCount;
    //当前在执行的动作
    public byte actionType;
    //当前的操作步骤
    public byte stepIndex;
    //本回合剩余行动次数
    public byte moveCount;
    /**
     * Money value for the current command: funds carried on a march, the rolled investment cost,
     * or the reward value (200 selects a treasure in rewardGeneral).
     */
    public short amount;
    /**
     * Food carried on a march; set together with amount in setAmounts.
     */
    public short foodAmount;
    //存档序号
    public byte saveSlot;
    //内置的游戏流程控制表
    public byte[][] actionSteps;
    //战斗结束后的处理类型
    public byte battleEndType = 0;
    //控制重复的标记
    public boolean busy = false;

    /**
     * Screens reused across steps. mapView and commandView are rebuilt each time they are shown,
     * while cityView is created once in init.
     */
    public MapCanvas mapView;
    public StrategyCanvas cityView;
    public TroopSelectCanvas commandView;
    public ResultCanvas3 resultView;
    public UnitMover battle;

    /** 生成流程控制表: 每项为一个动作的步骤序列, 0x64 表示执行该动作 */
    public final void initActionTable()
    {
        // Step codes map to runCurrentStep cases: 0 map, 1 use a move, 2 city menu, 3 general
        // list, 4 result message, 5 to 0x12 the individual screens, and 0x64 performAction. The
        // start* and set* methods jump to fixed indices in these rows, so inserting or removing an
        // entry shifts every such jump.
        actionSteps = new byte[25][];
        actionSteps[ 0] = new byte[] { 0x02, 0x64, 0x00 };
        // Row 1 by index: 0 city menu, 1 list, 2 message, 3 use a move, 4 message (no city to move
        // to), 5 map, 6 message, 7 list in mode 100, 8 perform, 9 use a move, 10 message, 11 map.
        actionSteps[ 1] = new byte[] { 0x02, 0x03, 0x04, 0x01, 0x04, 0x00, 0x04, 0x03, 0x64, 0x01, 0x04, 0x00 };
        actionSteps[ 2] = new byte[] { 0x05, 0x01 };
        // Row 3 covers march and its aftermath. Index 6 is startMarch, index 8 is the city menu in
        // mode 111 used after battleEndType 2, and index 12 is the no-target message that
        // startAttack jumps to.
        actionSteps[ 3] = new byte[] { 0x02, 0x03, 0x06, 0x03, 0x64, 0x04, 0x07, 0x01, 0x02, 0x03, 0x04, 0x01, 0x04, 0x00 };
        actionSteps[ 4] = new byte[] { 0x02, 0x08 };
        // Example: startAlliance starts at index 0 for faction choice, then general list,
        // formAlliance and use a move. With nothing left to ally it jumps to index 4 for the
        // message, then the map.
        actionSteps[ 5] = new byte[] { 0x09, 0x03, 0x64, 0x01, 0x04, 0x00 };
        actionSteps[ 6] = new byte[] { 0x03, 0x0A, 0x01 };
        actionSteps[ 7] = new byte[] { 0x03, 0x03, 0x64, 0x01, 0x04, 0x04, 0x00 };
        actionSteps[ 8] = new byte[] { 0x03, 0x0B, 0x64, 0x01, 0x04, 0x00 };
        actionSteps[ 9] = new byte[] { 0x03, 0x64, 0x00 };
        actionSteps[10] = new byte[] { 0x03, 0x0C, 0x64, 0x01, 0x00 };
        actionSteps[11] = new byte[] { 0x03, 0x0C, 0x64, 0x01, 0x00 };
        actionSteps[12] = new byte[] { 0x02, 0x10, 0x04, 0x01, 0x04, 0x00 };
        actionSteps[13] = new byte[] { 0x03, 0x0D, 0x64, 0x01, 0x00 };
        actionSteps[14] = new byte[] { 0x03, 0x0C, 0x64, 0x01, 0x00 };
        actionSteps[15] = new byte[] { 0x0E, 0x04, 0x01, 0x04, 0x00 };
        actionSteps[16] = new byte[] { 0x03, 0x0F, 0x04, 0x01, 0x04, 0x00 };
        actionSteps[18] = new byte[] { 0x03, 0x64, 0x01, 0x04, 0x04, 0x00 };
        actionSteps[19] = new byte[] { 0x03, 0x64, 0x01, 0x00 };
        actionSteps[20] = new byte[] { 0x02, 0x03, 0x03, 0x64, 0x01 };
        actionSteps[21] = new byte[] { 0x02, 0x03, 0x03, 0x64, 0x01, 0x00 };
        actionSteps[22] = new byte[] { 0x11, 0x64, 0x00 };
        actionSteps[23] = new byte[] { 0x11, 0x64, 0x00 };
        actionSteps[24] = new byte[] { 0x12, 0x00 };
    }

    //根据势力的城市数量计算本回合可行动次数。
    public final byte getFactionLevel(Faction faction)
    {
    	// Clamps the city count into 3..8: 2 cities give 3 moves, 5 give 5, and 12 give 8.
    	// startTurn stores the result in moveCount.
    	byte cityCount = faction.cityCount;    //势力的城市数量
        return cityCount < 3? 3: (cityCount > 8? 8: cityCount);
    }

//武将ID写入函数
public final short writeGeneralId(General general,byte[] buffer, short offset)
{
	// Little-endian 16-bit id: low byte first, then the next 8 bits. The advanced offset is
	// returned so the calls can be chained into one buffer.
	buffer[offset++] = (byte)(general.id & 0xFF);
	buffer[offset++] = (byte)(general.id >> 8);
	return offset;
}

//武将写入函数
public final short writeGeneral(General general,byte[] buffer, short offset)
{
	// Each general takes 11 bytes, with troops and rankPoints split low byte then high byte.
	// saveGame relies on this fixed size when it packs 80 generals into a record.
	buffer[offset++] = general.troopType;
	buffer[offset++] = general.level;
	buffer[offset++] = (byte)(general.troops & 0xFF);
	buffer[offset++] = (byte)(general.troops >> 8);
	buffer[offset++] = general.health;
	buffer[offset++] = general.intellect;
	buffer[offset++] = general.loyalty;
	buffer[offset++] = (byte)(general.rankPoints & 0xFF);
	buffer[offset++] = (byte)(general.rankPoints >> 8);
	buffer[offset++] = general.weapon;
	buffer[offset++] = general.armor;
	return offset;
}

//城池写入函数
public final short writeCity(City city,byte[] buffer, short offset)
{
	// Writes 27 bytes per city in a fixed little-endian layout. population takes four bytes and
	// rule only one.
	buffer[offset++] = (byte)(city.ownerId & 0xFF);
	buffer[offset++] = (byte)(city.ownerId >> 8);
	buffer[offset++] = (byte)(city.governorId & 0xFF);
	buffer[offset++] = (byte)(city.governorId >> 8);
	buffer[offset++] = city.rule;
	buffer[offset++] = (byte)(city.money & 0xFF);
	buffer[offset++] = (byte)(city.money >> 8);
	buffer[offset++] = (byte)(city.food & 0xFF);
	buffer[offset++] = (byte)(city.food >> 8);
	buffer[offset++] = (byte)(city.agriculture & 0xFF);
	buffer[offset++] = (byte)(city.agriculture >> 8);
	buffer[offset++] = (byte)(city.commerce & 0xFF);
	buffer[offset++] = (byte)(city.commerce >> 8);
	buffer[offset++] = (byte)(city.population & 0xFF);
	buffer[offset++] = (byte)(city.population >>8 & 0xFF);
	buffer[offset++] = (byte)(city.population >>16 & 0xFF);
	buffer[offset++] = (byte)(city.population >>24);

	buffer[offset++] = city.disasterPrevention;
	buffer[offset++] = city.generalCount;
	buffer[offset++] = city.hiddenCount;
	buffer[offset++] = city.wandererCount;
	buffer[offset++] = (byte)(city.troops & 0xFF);
	buffer[offset++] = (byte)(city.troops >> 8);
	buffer[offset++] = (byte)(city.reserveTroops & 0xFF);
	buffer[offset++] = (byte)(city.reserveTroops >> 8);
	buffer[offset++] = city.treasures;
	buffer[offset++] = city.facilities;
	buffer[offset++] = city.shopTable;
	return offset;
}

//势力写入函数
public final short writeFaction(Faction faction,byte[] buffer, short offset)
{
	// Stores only the faction's owner id as two little-endian bytes; saveGame calls this for
	// factions 1 to 8.
	buffer[offset++] = (byte)(faction.ownerId & 0xFF);
	buffer[offset++] = (byte)(faction.ownerId >> 8);
	return offset;
}

/**游戏记录存储*/
public final void saveGame()
{
	// Produces one record in the overview store and five records in the record store: the header
	// with cities 1-18, cities 19-36, generals 1-80, generals 81-160, and then generals 161-228
	// with the roster, factions, alliances, sound and avatars.
	short offset=0;
	String overviewStoreName="overview"+saveSlot;//保存势力信息
	String recordStoreName="record"+saveSlot;//保存游戏信息
	RecordStore store=null;

	try {//如果这个存档有势力则删除记录
		// A rulerId above 0 marks the slot as holding a save, so only then are the old stores
		// removed before new ones are created.
		if(GameData.saveSlots[saveSlot].rulerId>0){
	    RecordStore.deleteRecordStore(overviewStoreName);
		RecordStore.deleteRecordStore(recordStoreName);}

	// One buffer is reused for every record. Each addRecord writes bytes 0..offset, and offset is
	// reset to 0 before the buffer is filled again.
	byte[] buffer=new byte[1024];

	//创建存档概要记录
	store=RecordStore.openRecordStore(overviewStoreName,true,RecordStore.AUTHMODE_ANY,true);

	//势力
	buffer[0]=(byte)(faction.ownerId&255);
	buffer[1]=(byte)(faction.ownerId>>8);

	//年回合
	buffer[2]=GameData.month;
	buffer[3]=(byte)(GameData.year&255);
	buffer[4]=(byte)(GameData.year>>8);

	// The in-memory slot summary is updated before writing, so the slot list reflects the new
	// save. The catch block sets rulerId back to 0 if writing fails.
	GameData.saveSlots[saveSlot].rulerId = faction.ownerId;
	GameData.saveSlots[saveSlot].month = GameData.month;
	GameData.saveSlots[saveSlot].year = GameData.year;
	GameData.saveSlots[saveSlot].rulerName = faction.name;
	
	//写入位置
    short overviewOffset=5;

    //保存君主名
	if(faction.ownerId>228){

       // The length byte counts bytes, not chars: a 3-char name stores 6, followed by each char as
       // low byte then high byte.
       buffer[overviewOffset]=(byte)(faction.name.length()*2);

       overviewOffset++;

    char[] nameChars=faction.name.toCharArray();
    for(short s1=0;s1<((byte)nameChars.length);s1++){

	buffer[overviewOffset]=(byte)(nameChars[s1]&255);

	overviewOffset++;

	buffer[overviewOffset]=(byte)(nameChars[s1]>>8);

	overviewOffset++;

    }}

	//写入概要记录
	store.addRecord(buffer,0,overviewOffset);

	store.closeRecordStore();

 store=RecordStore.openRecordStore(recordStoreName,true,RecordStore.AUTHMODE_ANY,true);//打开RecordStore
    
	//存档头
	for(offset=0;offset<8;offset++){

		// Header layout: 8 bytes of yetToAct, then factionId, city id, moveCount, month, year (2
		// bytes) and mode, so the first city starts at offset 15.
		buffer[offset]=gameThread.yetToAct[offset];

	}

	buffer[offset]=faction.factionId;
	offset++;

	//当前城市ID
	buffer[offset]=currentCity.cityId;
	offset++;

	//剩余行动次数
	buffer[offset]=moveCount;
	offset++;

	//年月
	buffer[offset]=GameData.month;offset++;buffer[offset]=(byte)(GameData.year&255);offset++;buffer[offset]=(byte)(GameData.year>>8);offset++;

	//季节
	buffer[offset]=GameData.mode;offset++;

	//城市及其武将、在野武将、其他武将，从城池ID1至36
    for(short s1=1;s1<37;s1++){
       //城市信息
       City city=GameData.cities[s1];
		// After each city its general, wanderer and hidden general ids follow.
		offset=writeCity(city,buffer,offset);

       //武将ID
       for(short i=0;i< city.generalCount;i++){
         // Each city's 28 fixed bytes are followed by its general ids, then wanderer ids, then
         // hidden ids, 2 bytes each. The three counts written inside the city block tell a reader
         // how many ids follow.
         offset=writeGeneralId(city.generals[i],buffer,offset);

       }

       for(short i=0;i<(city.wandererCount);i++){
	    offset=writeGeneralId(city.wanderers[i],buffer,offset);

       }

       for(short i=0;i<(city.hiddenCount);i++){
	    offset=writeGeneralId(city.hiddenGenerals[i],buffer,offset);

       }
       if(s1==18){
			//前18座城市写成一条记录
			store.addRecord(buffer,0,offset);
			// Reset after the 18th city, so cities 19-36 begin a fresh record at offset 0.
			offset=0;}
    }

    //剩余城市写成一条记录
	store.addRecord(buffer,0,offset);

    offset=0;//计数
    //武将分三段写入
    for( short i=1;i< 81;i++){
		// Generals 1 to 80 fill 880 bytes.
		offset=writeGeneral(GameData.generals[i],buffer,offset);}


	store.addRecord(buffer,0,offset);
    offset=0;//计数
    for( short i=81;i<161;i++){
  	    offset=writeGeneral(GameData.generals[i],buffer,offset);
    }

	store.addRecord(buffer,0,offset);
	offset=0;//计数
    // Generals 161 to 228 fill 748 bytes, and writeRoster continues in the same buffer from that
    // offset.
    for( short i=161;i<229;i++){
  	    offset=writeGeneral(GameData.generals[i],buffer,offset);
   }
   offset=GameData.writeRoster(buffer,offset);

	//势力
	for(short s1=1;s1<=8;s1++){

	   // Factions 1 to 8 give 16 bytes, each written by writeFaction.
	   offset=writeFaction(GameData.factions[s1],buffer,offset);

	}

	// Each alliance takes two bytes, factionId and turnsLeft, after a one-byte count, so count has to fit in
	// a byte.
	buffer[offset]=UnitStats.count;offset++;//部队数量
    for(short s1=0;s1<UnitStats.count;s1++){//所有部队单元
    	buffer[offset]=GameData.alliances[s1].factionId;offset++;

    	buffer[offset]=GameData.alliances[s1].turnsLeft;offset++;

    }

	// Both sound flags are stored as 1 for true and 0 for false.
	if(GameData.sound.musicOn==true){buffer[offset]=1;}else{buffer[offset]=0;}offset++;
	if(GameData.sound.effectsOff==true){buffer[offset]=1;}else{buffer[offset]=0;}offset++;
	buffer[offset]=GameData.sound.volumeLevel;offset++;

	// Three 16-bit avatarTable entries, each low byte first.
	buffer[offset]=(byte)(GameData.avatarTable[0]&255);offset++;
	buffer[offset]=(byte)(GameData.avatarTable[0]>>8);offset++;

	buffer[offset]=(byte)(GameData.avatarTable[1]&255);offset++;
	buffer[offset]=(byte)(GameData.avatarTable[1]>>8);offset++;

	buffer[offset]=(byte)(GameData.avatarTable[2]&255);offset++;
	buffer[offset]=(byte)(GameData.avatarTable[2]>>8);offset++;
    	
	store.addRecord(buffer,0,offset);

	store.closeRecordStore();}catch(Exception w){
		// A save that fails part way is not kept: its stores are closed and deleted and the slot
		// shows as empty.
		GameData.saveSlots[saveSlot].rulerId = 0;
		// store is still null if the first open failed. The close then throws, and the empty catch
		// absorbs it, so both deletes still run.
		try{store.closeRecordStore();}catch(Exception e){}
		try{RecordStore.deleteRecordStore(overviewStoreName);}catch(Exception e){}
		try{RecordStore.deleteRecordStore(recordStoreName);}catch(Exception e){}
	}

}

    /** 设置存档序号并返回主线程 */
    public final void requestLoad()
    {
        // The slot and the resume flag are set before notifyWaiters, so the woken game thread sees
        // them and performs the actual load. resetMapState needs currentCity to be non-null.
        gameThread.slotIndex = saveSlot;
        gameThread.resumeRequested = true;
        resetMapState();
        gameThread.notifyWaiters();
    }

    /** 显示存档选择界面 */
    public final void showSaveSlots()
    {
        RecordCanvas recordCanvas = new RecordCanvas(this);
        // actionType is 22 (save) or 23 (load) here, since those rows reach step 0x11, so the
        // canvas learns which of the two it serves.
        recordCanvas.mode = actionType;
        Display.getDisplay(midlet).setCurrent(recordCanvas);
    }

    public final void showOptions()
    {
        OptionsCanvas optionsCanvas = new OptionsCanvas(this);
        Display.getDisplay(midlet).setCurrent(optionsCanvas);
        // Advancing here means that, for row 24, the next run of the table reaches 0x00 and
        // returns to the map.
        stepIndex++;
    }

    /** 显示过渡界面 */
    public final void showLoadingScreen()
    {
        SplashCanvas splashCanvas = new SplashCanvas();
        Display.getDisplay(midlet).setCurrent(splashCanvas);
        // Forces the splash to paint before the caller goes on to lengthy work such as saveGame or
        // building the battle on this same thread.
        splashCanvas.serviceRepaints();
    }

	public final void showCityView(Evsaria midlet,Faction faction,GameThread gameThread) {
		// init must run first because it creates cityView, which is used two lines below.
		init(midlet, gameThread);
    	this.faction = faction;

    	cityView.selectCity(null);
        //显示主城界面
    	Display.getDisplay(midlet).setCurrent(cityView);
	}
	
    /** 初始化 */
	public final void init(Evsaria midlet, GameThread gameMain) {
		// Each call builds a new StrategyCanvas and a new step table, and resets the command to
		// action 0 at step 0.
		this.midlet = midlet;
    	this.gameThread = gameMain;
    	actionType = 0;
    	stepIndex = 0;
    	cityView = new StrategyCanvas(this);
    	
    	//生成流程控制表
    	initActionTable();
	}

    /** 设置势力、当前城市与剩余行动次数 */
    public final void setupCity(Faction faction, byte cityId, byte movesLeft)
    {
        this.faction = faction;
	    //设置当前城市
        currentCity = GameData.cities[cityId];
	    //剩余行动次数
        moveCount = movesLeft;
    }
    
	/** 重置地图参数 */
	public final void resetMapState() {
		stepIndex = 0;
    	actionType = 0;
    	// A new MapCanvas is built on every reset.
    	mapView = new MapCanvas(this, this.midlet);
    	//城市中对武将的选中模式
    	for(int i=0; i < currentCity.generalCount; i++)
    	{
    		// Clears the selection flags on the current city's generals and wanderers, so the next
    		// list screen starts with nothing marked.
    		currentCity.generals[i].selected = false;
    	}
    	//城市中对在野将的选中模式
    	for(int i=0; i < currentCity.wandererCount; i++)
    	{
    		currentCity.wanderers[i].selected = false;
    	}
    	System.gc();
	}

	/** 显示游戏地图 */
	public final void showMap()
	{
	    //重置地图
		resetMapState();
	    //设置城市对象
		mapView.setCities(currentCity, targetCity);
	    //模式
		mapView.setMode(actionType);
		//切换到mapView显示
		Display.getDisplay(midlet).setCurrent(mapView);
		mapView.repaint();
	}

	/** 消耗一次行动并返回地图 */
	public final void advanceMove()
	{
		// Consumes one move, then either ends the turn or puts the map back up.
		byte i = 0;
		resetMapState();

		//剩余行动次数减一
		moveCount--;

		//判断回合结束
		if(moveCount <= 0)
		{
			//返回主界面
	        actionType = 0;
		    cityView.selectCity(null);
	        Display.getDisplay(midlet).setCurrent(cityView);
	        gameThread.notifyWaiters();
	        return;
		}
		else {
			//当前城市的势力不是本方势力
			if(currentCity.ownerId != faction.ownerId)
			{
				//从本势力中找到主城city
			    for(i = 0; i < faction.cityCount; i++)
			    {
			    	// A city whose governorId equals its ownerId is the one the ruler governs, the
			    	// same test startTurn uses. If none is found, currentCity stays as it was.
			    	if(faction.cities[i].ownerId == faction.cities[i].governorId)
			    	{
			    		currentCity = faction.cities[i];
			    	    break;
			    	}
			    }
			}
		}
	    //设置城市对象
	    mapView.setCities(currentCity, targetCity);
	    //模式
	    mapView.setMode(actionType);
	    //切换到mapView显示
	    Display.getDisplay(midlet).setCurrent(mapView);
	    mapView.repaint();
	}

	/** 显示城市行动列表窗口 */
	public final void showCityMenu()
	{
		cityView.selectCity(currentCity);
		cityView.mode = actionType;
		// Action 3 step 8 is the post-battle pick of a new home city, so the menu gets the
		// distinct mode 111.
		if(actionType == 3 && stepIndex == 8)
		{
			cityView.mode = 111;
		}
		Display.getDisplay(midlet).setCurrent(cityView);
	}
	
	/** 显示执行该行动的武将列表窗口 */
	public final void showCommandMenu()
	{
	    commandView = new TroopSelectCanvas(this);
	    commandView.setCities(currentCity, targetCity);
	    // Mode 6 is the second pick of recruit (7), sow discord (20) and entice (21). Mode 100 is
	    // used at row 1 index 7 and row 3 index 3, and mode 111 for the new ruler pick at row 3
	    // index 9. Every other case passes actionType through as the mode.
	    if((actionType == 7 && stepIndex == 1) ||
	    	(actionType == 20 && stepIndex == 2) ||
	    	(actionType == 21 && stepIndex == 2))
	    {
	    	commandView.setMode((byte)6);
	    }
	    else if((actionType == 1 && stepIndex == 7) ||
	    		(actionType == 3 && stepIndex == 3))
	    {
	    	commandView.setMode((byte)100);
	    }
	    else if(actionType == 3 && stepIndex == 9)
	    {
	    	commandView.setMode((byte)111);
	    }
	    else {
	        commandView.setMode(actionType);
	    }
	    Display.getDisplay(midlet).setCurrent(commandView);
	}

	/** 显示结果消息(对话窗口)。 */
	public final void showResultMessage()
	{
		resultView = new ResultCanvas3(this);
		// Each branch matches a 0x04 entry in a row and then moves stepIndex past it, so resuming
		// after the message reaches the next entry. For example, action 1 step 4 goes to 5, which
		// is 0x00 in row 1 and shows the map.
		if(actionType == 1 && (stepIndex == 2 || stepIndex == 6))
		{
			resultView.setGeneral(generals[0]);
			resultView.resultText = GameText.eventMessages[0][0];
			Display.getDisplay(midlet).setCurrent(resultView);
			stepIndex++;
		}
		else if(actionType == 1 && stepIndex == 4)
		{
			resultView.setGeneral(currentCity.generals[0]);
			resultView.resultText = "当前无可移动的城!";
			Display.getDisplay(midlet).setCurrent(resultView);
			stepIndex++;
		}
		else if(actionType == 1 && stepIndex == 10)
		{
			resultView.setGeneral(currentCity.generals[0]);
			resultView.resultText = "本城置吏已足!";
			Display.getDisplay(midlet).setCurrent(resultView);
			stepIndex++;
		}
		else if(actionType == 3 && stepIndex == 5)
		{
			resultView.setGeneral(generals[0]);
			resultView.resultText = GameText.eventMessages[0][2];
			// An owned target means the next step, startMarch, will start a battle, so the message
			// screen is flagged to show the splash on exit.
			if(targetCity.ownerId > 0)
			{
				resultView.splashOnExit = true;
			}
			Display.getDisplay(midlet).setCurrent(resultView);
			stepIndex++;
		}
		else if(actionType == 3 && stepIndex == 10)
		{
			resultView.setGeneral(currentCity.generals[0]);
			resultView.resultText = "新君主继位了";
			Display.getDisplay(midlet).setCurrent(resultView);
			stepIndex++;
		}
		else if(actionType == 3 && stepIndex == 12)
		{
			resultView.setGeneral(currentCity.generals[0]);
			resultView.resultText = "当前无可战争城市!";
			Display.getDisplay(midlet).setCurrent(resultView);
			stepIndex++;
		}
		else if(actionType == 5)
		{
			resultView.setGeneral(currentCity.generals[0]);
			resultView.resultText = "已与所有势力同盟";
			Display.getDisplay(midlet).setCurrent(resultView);
			stepIndex++;
		}
		else if(actionType == 7 && stepIndex == 4)
		{
			resultView.setGeneral(currentCity.generals[0]);
			resultView.resultText = "本城置吏已足!";
			Display.getDisplay(midlet).setCurrent(resultView);
			// Skipping two entries passes over the second message in row 7 (index 5) and lands on
			// index 6, the map.
			stepIndex += 2;
		}
		else if(actionType == 7 && stepIndex == 5)
		{
			resultView.setGeneral(currentCity.generals[0]);
			resultView.resultText = "野无遗贤!";
			Display.getDisplay(midlet).setCurrent(resultView);
			stepIndex++;
		}
		else if(actionType == 8)
		{
			resultView.setGeneral(currentCity.generals[0]);
			resultView.resultText = "吏士皆忠心不贰!";
			Display.getDisplay(midlet).setCurrent(resultView);
			stepIndex++;
		}
		else if(actionType == 12 && stepIndex == 2)
		{
			resultView.setGeneral(currentCity.generals[0]);
			resultView.resultText = GameText.eventMessages[0][0];
			Display.getDisplay(midlet).setCurrent(resultView);
			stepIndex++;
		}
		else if(actionType == 12 && stepIndex == 4)
		{
			resultView.setGeneral(currentCity.generals[0]);
			resultView.resultText = "当前无可输送的城!";
			Display.getDisplay(midlet).setCurrent(resultView);
			stepIndex++;
		}
		else if(actionType == 15 && stepIndex == 1)
		{
			resultView.setGeneral(currentCity.generals[0]);
			resultView.resultText = GameText.eventMessages[4][0];
			Display.getDisplay(midlet).setCurrent(resultView);
			stepIndex++;
		}
		else if(actionType == 15 && stepIndex == 3)
		{
			resultView.setGeneral(currentCity.generals[0]);
			resultView.resultText = "本城无粮店,无法买卖粮草";
			Display.getDisplay(midlet).setCurrent(resultView);
			stepIndex++;
		}
		else if(actionType == 16 && stepIndex == 2)
		{
			resultView.setGeneral(targetGeneral);
			resultView.resultText = GameText.eventMessages[4][1];
			Display.getDisplay(midlet).setCurrent(resultView);
			stepIndex++;
		}
		else if(actionType == 16 && stepIndex == 4)
		{
			resultView.setGeneral(currentCity.generals[0]);
			resultView.resultText = "本城无武器店,无法购入武器";
			Display.getDisplay(midlet).setCurrent(resultView);
			stepIndex++;
		}
		else if(actionType == 18)
		{
			if(stepIndex == 3)
			{
				resultView.resultText = "本城无学堂,无法修习智力";
			}
			else {
				resultView.resultText = "本城武将皆才华横溢, 无需休息";
			}
			resultView.setGeneral(currentCity.generals[0]);
			Display.getDisplay(midlet).setCurrent(resultView);
			// Index 5 of row 18 is 0x00, so both the no-school and the all-trained messages return
			// to the map without using a move.
			stepIndex = 5;
		}
	}
	
	public final void showConscriptScreen()
	{
		TroopCanvas troopView;
		troopView = new TroopCanvas(this);
		troopView.city = currentCity;
		Display.getDisplay(midlet).setCurrent(troopView);
	}

    /** 显示城市内政界面 */
	public final void showSupplyScreen()
	{
		GameScreen gameScreen;
		gameScreen = new GameScreen(this);
		gameScreen.setTown(currentCity);
		Display.getDisplay(midlet).setCurrent(gameScreen);
	}

    /**部队出征: 目标为空城则直接占领, 否则进入战斗*/
	public final void startMarch()
	{
		// busy blocks re-entry while a march is being resolved. It is cleared below on the
		// empty-city path and by onBattleFinished after a battle.
		if(busy == true){return;}
		busy = true;
		// Money and food leave the source city before the outcome is known. On an empty target
		// they are added to it.
		currentCity.money -= amount;
		currentCity.food -= foodAmount;
		if(targetCity.ownerId == 0)
		{
			// The empty city is appended to the faction's list, and the first marching general
			// becomes its governor.
			faction.cities[faction.cityCount++] = targetCity;
			targetCity.ownerId = faction.ownerId;
			targetCity.lordName = faction.name;
			targetCity.governorId = generals[0].id;
			targetCity.governorName = generals[0].name;
			targetCity.generalCount = generalCount;
			for(byte i=0;i<generalCount;i++)
			{
				targetCity.generals[i] = generals[i];
			}
			// troops holds the sum of the marching generals' troops, and enticeGeneral
			// adjusts it by the troops of each general that moves.
			targetCity.troops = GameData.sumSoldiers(generals, generalCount);
			targetCity.money += amount;
			targetCity.food += foodAmount;
			// The marching force now stands in the captured city, so later steps act from there.
			// stepIndex moves from row 3 index 6 to 7, which uses a move.
			currentCity = targetCity;
			this.stepIndex++;
			busy = false;
			runCurrentStep();
		}
		else
		{
			showLoadingScreen();
			// On the battle path stepIndex is not advanced here; onBattleFinished advances it when
			// the battle ends.
			battle = null;
			//创建战役过程界面实例
			battle = new UnitMover(midlet, this,
					faction.ownerId, currentCity, targetCity, generals, generalCount, amount, foodAmount);
			battle.start();
		}
	}

    /**显示游戏地图界面*/
	public final void showMapView()
	{
		// Unlike showMap, this keeps the existing selection flags and does not go through
		// resetMapState.
		mapView = new MapCanvas(this, midlet);
		mapView.setCities(currentCity, targetCity);
		mapView.setMode(actionType);
		Display.getDisplay(midlet).setCurrent(mapView);
	}
	
    /**显示游戏菜单*/
	public final void showFactionChoice()
	{
		MenuCanvas menuCanvas;
		menuCanvas = new MenuCanvas(this);
		Display.getDisplay(midlet).setCurrent(menuCanvas);
	}
	
	public final void formAlliance()
	{
		General ruler;
		// The other faction's ruler is the general whose id equals that faction's ownerId. A
		// result of 0 from evaluateMatch means acceptance.
		ruler = GameData.generals[selectedFaction.ownerId];
		int result = GameData.rules.evaluateMatch(targetGeneral, ruler);
		resultView = new ResultCanvas3(this);
		resultView.setGeneral(targetGeneral);
		if(result == 0)
		{
			resultView.resultText = GameText.eventMessages[1][0];
			// A successful result adds an alliance with fixed turnsLeft 12. UnitStats.count is what
			// startAttack and startAlliance later check against.
			GameData.alliances[UnitStats.count] = new UnitStats();
			GameData.alliances[UnitStats.count].factionId = selectedFaction.factionId;
			GameData.alliances[UnitStats.count].turnsLeft = 12;
			UnitStats.count++;
		}
		else {
			resultView.resultText = GameText.eventMessages[1][1];
		}
		Display.getDisplay(midlet).setCurrent(resultView);
		this.stepIndex++;
	}

	/** 登用在野武将 */
	public final void recruitWanderer()
	{
		resultView = new ResultCanvas3(this);
		if(GameData.rules.tryRecruit(targetGeneral, selectedGeneral))
		{
			// Adds the general at index generalCount, so a city with 10 generals must not
			// reach this point; startSearch guards against that.
			currentCity.generals[currentCity.generalCount] = selectedGeneral;
			currentCity.generalCount++;
			// removeGeneral returns the updated wanderer array, and it is given the old count,
			// which is reduced only after the call.
			currentCity.wanderers = GameData.removeGeneral(currentCity.wanderers, currentCity.wandererCount, selectedGeneral);
			currentCity.wandererCount--;
			resultView.resultText = GameText.eventMessages[2][0];
		}
		else {
			resultView.resultText = GameText.eventMessages[2][1];
		}
		resultView.setGeneral(targetGeneral);
		Display.getDisplay(midlet).setCurrent(resultView);
		this.stepIndex++;
	}

	/** 提升武将忠诚 */
	public final void rewardGeneral()
	{
	    // The gain depends on the value spent. Loyalty is clamped to 99 after the addition.
	    int add = GameData.rules.rollLoyaltyGain(amount);
		//加忠
		targetGeneral.loyalty += add;
		if(targetGeneral.loyalty > 99){targetGeneral.loyalty = 99;}
		// An amount of exactly 200 uses up one of the treasures instead of money.
		if(amount == 200){currentCity.treasures--;}
		else{currentCity.money -= amount;}
		resultView = new ResultCanvas3(this);
		resultView.setGeneral(targetGeneral);
		resultView.resultText = GameText.eventMessages[2][2];
		Display.getDisplay(midlet).setCurrent(resultView);
		this.stepIndex++;
	}

	public final void appointGovernor()
	{
		// The governor fields change before moveLeaderFirst, so that call sees the new governor.
		currentCity.governorId = targetGeneral.id;
		currentCity.governorName = targetGeneral.name;
		GameData.rules.moveLeaderFirst(currentCity);
		resultView = new ResultCanvas3(this);
		resultView.setGeneral(targetGeneral);
		resultView.resultText = GameText.eventMessages[2][3];
		Display.getDisplay(midlet).setCurrent(resultView);
		this.stepIndex++;
	}

	public final void investFarming()
	{
	    // amount was capped to the city's money in showInvestCost. For example, with money 80 and
	    // a rolled cost of 120, amount is 80 and money ends at 0.
	    int cost = amount;
	    //更新值
	    int gain = GameData.rules.rollYield(targetGeneral, amount);
        currentCity.money -= cost;
        currentCity.agriculture += gain;
        // agriculture, commerce and disasterPrevention are capped at 999, 999 and 99. startInvest checks
        // for these exact values to refuse further investment.
        if(currentCity.agriculture > 999)
        {
        	currentCity.agriculture = 999;
        }
        //人口增加
	    if(currentCity.rule<99) {currentCity.rule++;}
	    //显示效果文字
	    resultView = new ResultCanvas3(this);
	    resultView.setGeneral(targetGeneral);
	    resultView.resultText = GameText.eventMessages[3][0];
	    Display.getDisplay(this.midlet).setCurrent(resultView);
	    this.stepIndex++;
	}

	public final void investCommerce()
	{
	    int cost = amount;
	    //更新值
	    int gain = GameData.rules.rollYield(targetGeneral, amount);
	    //花钱
        currentCity.money -= cost;
	    currentCity.commerce += gain;
	    if(currentCity.commerce > 999)
	    {
	    	currentCity.commerce = 999;
	    }
	    //人口增加
	    if(currentCity.rule<99) {currentCity.rule++;}
	    //显示效果文字
	    resultView = new ResultCanvas3(this);
	    resultView.setGeneral(targetGeneral);
	    resultView.resultText = GameText.eventMessages[3][1];
	    Display.getDisplay(this.midlet).setCurrent(resultView);
	    this.stepIndex++;
	}

	public final void investFloodControl()
	{
	    // Same flow as investFarming, with the gain from rollHalfRange and no change to rule.
	    int cost = amount;
	    //更新值
        int gain = GameData.rules.rollHalfRange(targetGeneral, amount);
        currentCity.money -= cost;
        currentCity.disasterPrevention += gain;
        if(currentCity.disasterPrevention > 99)
        {
        	currentCity.disasterPrevention = 99;
        }
	    //显示效果文字
	    resultView = new ResultCanvas3(this);
	    resultView.setGeneral(targetGeneral);
	    resultView.resultText = GameText.eventMessages[3][3];
	    Display.getDisplay(midlet).setCurrent(resultView);
	    this.stepIndex++;
	}

	public final void investDevelopment()
	{
	    int cost = amount;
	    //更新值
        int gain = GameData.rules.rollCapacity(targetGeneral, amount);
        currentCity.money -= cost;
        // Population growth is capped at 990000, the exact value startInvest tests for action 14.
        currentCity.population += gain;
        if(currentCity.population > 990000) {currentCity.population = 990000;}
	    if(currentCity.rule < 99) {currentCity.rule++;}
	    //显示效果文字
	    resultView = new ResultCanvas3(this);
	    resultView.setGeneral(targetGeneral);
	    resultView.resultText = GameText.eventMessages[3][4];
	    Display.getDisplay(midlet).setCurrent(resultView);
	    this.stepIndex++;
	}

	public final void trainIntellect()
	{
	    // Example: intellect 45 costs 20. With money 15 the failure branch runs; otherwise the
	    // gain is added and stepIndex moves from 1 to 2, row 18's use-a-move.
	    int cost = 10;
	    int gain = 0;
	    // The training cost drops as training grows: 30 money below 30, 20 below 60, and 10
	    // otherwise.
	    if(targetGeneral.intellect < 30){cost = 30;}
	    else if(targetGeneral.intellect < 60){cost = 20;}
	    resultView = new ResultCanvas3(this);
	    if(currentCity.money >= cost)
	    {
	    	gain = GameData.rules.rollGrowth(targetGeneral);
	    	targetGeneral.intellect += gain;
	        currentCity.money -= cost;
		    resultView.setGeneral(targetGeneral);
		    resultView.resultText = GameText.eventMessages[4][3];
		    Display.getDisplay(midlet).setCurrent(resultView);
		    this.stepIndex++;
	    }
	    else {
		    resultView.setGeneral(currentCity.generals[0]);
		    resultView.resultText = "资财不足";
		    Display.getDisplay(midlet).setCurrent(resultView);
	        // Not enough money sends the flow to step 5, the closing map step of row 18.
	        stepIndex = 5;
	    }
	}

	/** 治疗武将 */
	public final void healGeneral()
	{
		// Healing has a fixed cost of 50.
		resultView = new ResultCanvas3(this);
		//资财少于50
		if(currentCity.money < 50)
		{
			resultView.setGeneral(targetGeneral);
			resultView.resultText = "资财不足";
			Display.getDisplay(this.midlet).setCurrent(resultView);
		    // Index 3 of row 19 is 0x00, so going short of money returns to the map without
		    // spending a move.
		    stepIndex = 3;
	        return;
		}
		//恢复体力, 不超过上限
		targetGeneral.health += GameData.rules.rollHealthGain();
		// health is stored as a byte, so a large gain can wrap it below zero; that case is clamped
		// to maxHealth as well.
		if(targetGeneral.health > targetGeneral.maxHealth || targetGeneral.health < 0)
		{
			targetGeneral.health = targetGeneral.maxHealth;
		}
		//消耗资财
	    currentCity.money -= 50;
	    //显示效果文字
	    resultView.setGeneral(targetGeneral);
	    resultView.resultText = GameText.eventMessages[4][4];
	    Display.getDisplay(this.midlet).setCurrent(resultView);
	    stepIndex++;
	}

	public final void sowDiscord()
	{
		//计算对方忠诚度的下降值
		int lossLoyalty = GameData.rules.rollLoyaltyLoss(targetGeneral, selectedGeneral);
		resultView = new ResultCanvas3(this);
		//显示效果文字
		if(lossLoyalty == 0)
		{
		    resultView.resultText = GameText.eventMessages[5][0];
		}
		else {
			selectedGeneral.loyalty -= lossLoyalty;
			if(selectedGeneral.loyalty < 0)
			{
				selectedGeneral.loyalty = 0;
			}
		    resultView.resultText = GameText.eventMessages[5][1];
		}
		resultView.setGeneral(targetGeneral);
		Display.getDisplay(midlet).setCurrent(resultView);
		this.stepIndex++;
	}

	/** 执行招降处理 */
	public final void enticeGeneral()
	{
		int index, j;
		// tryRecruit decides whether the enemy general in selectedGeneral joins, using
		// targetGeneral as the persuader.
		boolean joined = GameData.rules.tryRecruit(targetGeneral, selectedGeneral);
		resultView = new ResultCanvas3(this);
		if(joined == false)
		{
		    resultView.resultText = GameText.eventMessages[5][2];
		}
		else {
			//寻找到降伏武将的序号
			for(index = 0; index < targetCity.generalCount; index++)
			{
				// Locates the defector in the enemy city and closes the gap by shifting later
				// entries down one.
				if((targetCity.generals[index].id) == selectedGeneral.id)
					break;
			}
			//变更武将归属
			targetCity.generalCount--;
			for(j = index; j < targetCity.generalCount; j++)
			{
				targetCity.generals[j] = targetCity.generals[j + 1];
			}
			currentCity.generals[currentCity.generalCount] = selectedGeneral;
			currentCity.generalCount++;
			// The defector's troops move from the enemy city's total to this city's total.
			targetCity.troops -= selectedGeneral.troops;
			currentCity.troops += selectedGeneral.troops;
			if(targetCity.generalCount == 0)
			{
				// findIndexById maps the owner's general id to an index in GameData.factions. An
				// enemy city left with no generals leaves that faction's city list and becomes
				// unowned.
				Faction f = GameData.factions[GameData.rules.findIndexById(targetCity.ownerId)];
				//从势力城市列表中删除目标城市
				for(index = 0; index < f.cityCount; index++)
				{
					if(f.cities[index].cityId == targetCity.cityId)
						break;
				}
				f.cityCount--;
				for(j = index; j < f.cityCount; j++)
				{
					f.cities[j] = f.cities[j + 1];
				}
				//变为在野城市
				targetCity.ownerId = 0;
				targetCity.lordName = null;
				targetCity.governorId = 0;
				targetCity.governorName = null;
			}
			// An enticed governor is followed by the next general, as in AiController2.transferUnit.
			else if(targetCity.governorId == selectedGeneral.id)
			{
				targetCity.governorId = targetCity.generals[0].id;
				targetCity.governorName = targetCity.generals[0].name;
			}
		    resultView.resultText = GameText.eventMessages[5][3];
		}
		resultView.setGeneral(targetGeneral);
		Display.getDisplay(midlet).setCurrent(resultView);
		this.stepIndex++;
	}
	
	public final void showRewardScreen()
	{
		PrizeCanvas prizeCanvas;
		prizeCanvas = new PrizeCanvas(this);
		prizeCanvas.setData(targetGeneral, currentCity);
		Display.getDisplay(midlet).setCurrent(prizeCanvas);
	}

    public final void showSearchResult()
    {
        ResultCanvas resultCanvas;
        resultCanvas = new ResultCanvas(this);
        // searchCity runs the search against the current city before the screen is shown, and
        // stepIndex then moves past row 6's step 0x0A.
        resultCanvas.setContext(targetGeneral, currentCity);
        resultCanvas.searchCity();
        Display.getDisplay(midlet).setCurrent(resultCanvas);
    	stepIndex++;
    }

	public final void showInvestCost()
	{
		// The rolled cost is cut down to the available money, so investing never takes money below
		// 0.
		amount = (short)GameData.rules.rollCost(targetGeneral);
		if(amount > currentCity.money)
		{
			//减到城市的最大资财
			amount = currentCity.money;
		}
		CityInfoCanvas cityInfoCanvas;
		cityInfoCanvas = new CityInfoCanvas(this);
		cityInfoCanvas.setData(amount, targetGeneral, currentCity);
		cityInfoCanvas.setMenuItem(this.actionType);
		Display.getDisplay(midlet).setCurrent(cityInfoCanvas);
	}
	
    public final void showFloodControlCost()
    {
        // Same as showInvestCost but uses the flood control cost roll; row 13 reaches this through
        // step 0x0D.
        amount = (short)GameData.rules.rollFloodControlCost(targetGeneral);
        if(amount > currentCity.money)
        {
            amount = currentCity.money;
        }
        CityInfoCanvas cityInfoCanvas;
        cityInfoCanvas = new CityInfoCanvas(this);
        cityInfoCanvas.setData(amount, targetGeneral, currentCity);
        cityInfoCanvas.setMenuItem(actionType);
        Display.getDisplay(midlet).setCurrent(cityInfoCanvas);
    }

    /** 显示城市状态 */
	public final void showFoodTrade()
	{
	    TradeCanvas tradeCanvas;
	    tradeCanvas = new TradeCanvas(this);
	    tradeCanvas.setTarget(currentCity);
	    Display.getDisplay(midlet).setCurrent(tradeCanvas);
	}

	public final void showWeaponShop()
	{
        WeaponShopCanvas weaponShop;
        weaponShop = new WeaponShopCanvas(this);
        weaponShop.openCityShop(targetGeneral, currentCity);
        Display.getDisplay(midlet).setCurrent(weaponShop);
	}

    /** 显示移动界面 */
	public final void showTransportScreen()
	{
        TransferCanvas transferCanvas;
        transferCanvas = new TransferCanvas(this);
        transferCanvas.setCities(currentCity, targetCity);
        Display.getDisplay(midlet).setCurrent(transferCanvas);
	}

	/** 执行当前动作的实际处理 */
	public final void performAction()
	{
		switch(actionType)
		{
			// Case 0 only relocates to the chosen city and then falls through to advance the step.
			// The handlers below return because each one shows its own result screen and advances
			// stepIndex itself.
			case 0:
				currentCity = targetCity;
				break;
			case 1:
			case 3:
			case 9:
				appointGovernor();
				return;
			case 5:
				formAlliance();
				return;
			case 7:
				recruitWanderer();
				return;
			case 8:
				rewardGeneral();
				return;
			case 10:
				investFarming();
				return;
			case 11:
				investCommerce();
				return;
			case 13:
				investFloodControl();
				return;
			case 14:
				investDevelopment();
				return;
			case 18:
				trainIntellect();
				return;
			case 19:
				healGeneral();
				return;
			case 20:
				sowDiscord();
				return;
			case 21:
				enticeGeneral();
				return;
			case 22:
				showLoadingScreen();
				// Save falls through to the shared advance, reaching row 22 index 2, the map. Load
				// returns because the game thread takes over.
				saveGame();
				break;
			case 23:
				showLoadingScreen();
				requestLoad();
				return;
			default:
				break;
		}
		stepIndex++;
		runCurrentStep();
	}

	/** 按流程控制表执行当前步骤 */
	public final void runCurrentStep()
	{
		// Precondition: actionType names an assigned row and stepIndex lies inside it, since the
		// lookup happens before any checks.
		byte step = actionSteps[actionType][stepIndex];
		// Each step usually builds a new canvas, so a collection is requested first.
		System.gc();
		switch(step)
		{
			case 0:
				showMap();
				return;
			case 1:
				advanceMove();
				return;
			case 2:
				showCityMenu();
				return;
			case 3:
				showCommandMenu();
				return;
			case 4:
				showResultMessage();
				return;
			case 5:
				showConscriptScreen();
				return;
			case 6:
				showSupplyScreen();
				return;
			case 7:
				startMarch();
				return;
			case 8:
				showMapView();
				return;
			case 9:
				showFactionChoice();
				return;
			case 10:
				showSearchResult();
				return;
			case 11:
				showRewardScreen();
				return;
			case 12:
				showInvestCost();
				return;
			case 13:
				showFloodControlCost();
				return;
			case 14:
				showFoodTrade();
				return;
			case 15:
				showWeaponShop();
				return;
			case 16:
				showTransportScreen();
				return;
			case 17:
				showSaveSlots();
				return;
			case 18:
				showOptions();
				return;
			// Code 100 (0x64) dispatches to performAction; any unlisted code does nothing.
			case 100:
				performAction();
				break;
			default:
				break;
		}
	}

	public final void setActionType(byte actionType)
	{
		// Starts a command at index 0 with no precondition checks.
		this.actionType = actionType;
		stepIndex = 0;
		runCurrentStep();
	}

	/** 查找可以进攻的相邻城市, 没有则显示提示 */
	public final void startAttack(byte actionType)
	{
		this.actionType = actionType;
		byte i;
		// Looks for a neighbour that belongs neither to this faction nor to an allied faction. If
		// the inner scan runs past all alliances (j >= UnitStats.count), the neighbour is
		// attackable and the search stops.
		for(i = 0; i < currentCity.neighbourCount; i++)
		{
			City city = GameData.cities[currentCity.neighbourIds[i]];
			if(city.ownerId != faction.ownerId)
			{
				byte j;
				for(j = 0; j < UnitStats.count && GameData.factions[GameData.alliances[j].factionId].ownerId != city.ownerId; j++) {}
				if(j >= UnitStats.count)
				{
					break;
				}
			}
		}
		if(i < currentCity.neighbourCount)
		{
			stepIndex = 0;
		}
		else {
			// Index 12 of row 3 is the no-target message, followed by the map.
			stepIndex = 12;
		}
		runCurrentStep();
	}

	public final void setTargetCity(City targetCity, int result)
	{
		if(result == 1)
		{
			actionType = 0;
			stepIndex = 2;
			runCurrentStep();
			return;
		}
		this.targetCity = targetCity;
		// At the post-battle step 8 the chosen city becomes the new current city.
		if(actionType == 3 && stepIndex == 8)
		{
			currentCity = this.targetCity;
		}
		stepIndex++;
		runCurrentStep();
	}

	public final void setTargetGeneral(General targetGeneral, int result)
	{
		if(result == 1)
		{
			actionType = 0;
			stepIndex = 2;
		}
		else if(result == 2)
		{
			// Result 2 jumps straight to index 8 of the active row.
			stepIndex = 8;
		}
		else {
			this.targetGeneral = targetGeneral;
			stepIndex++;
			// stepIndex has already moved, so these tests name the step after the pick. For action
			// 7 the pick made at step 0 is kept in selectedGeneral before the mode-6 list at step
			// 1 replaces targetGeneral.
			if(stepIndex == 1 && actionType == 7 ||
				actionType == 20 && stepIndex == 2 ||
				actionType == 21 && stepIndex == 2)
			{
				selectedGeneral = this.targetGeneral;
			}
			else if(actionType == 3 && stepIndex == 10)
			{
				// The pick from row 3 index 9 becomes the faction's new ruler. The next step,
				// index 10, shows the succession message.
				currentCity = targetCity;
				GameData.rules.setLeader(faction, currentCity, targetGeneral);
			}
			targetGeneral.selected = false;
		}
		runCurrentStep();
	}

	public final void setGeneralList(General[] generals, byte generalCount, int result, City currentCity)
	{
		// Selection flags are cleared on the returned list before the result is examined.
		for(byte i = 0; i < generalCount; i++)
		{
			generals[i].selected = false;
		}
		if(result == 1)
		{
			actionType = 0;
			stepIndex = 2;
		}
		else if(result == 3)
		{
			// Result 3 jumps to index 10 and result 2 to index 6. Any other value except 1 is kept
			// in saveSlot as a byte and then advances one step.
			stepIndex = 10;
		}
		else {
			this.generalCount = generalCount;
			this.generals = generals;
			this.currentCity = currentCity;
			if(result == 2)
			{
				stepIndex = 6;
			}
			else {
				saveSlot = (byte)result;
				stepIndex++;
			}
		}
		runCurrentStep();
	}

	/** 检查是否有同一势力的相邻城市 */
	public final void startMove(byte actionType)
	{
		this.actionType = actionType;
		stepIndex = 0;
		for(byte i = 0; i < currentCity.neighbourCount; i++)
		{
			// A neighbour with the same owner as the current city allows the move. Otherwise index
			// 4, the no-city message, runs.
			if(GameData.cities[currentCity.neighbourIds[i]].ownerId == currentCity.ownerId)
			{
				runCurrentStep();
				return;
			}
		}
		stepIndex = 4;
		runCurrentStep();
	}

	public final void startSearch(byte actionType)
	{
		this.actionType = actionType;
		if(currentCity.generalCount == 10)
		{
			// A city holding 10 generals goes to index 4, the full message. No wanderers goes to
			// index 5; row 7 shows a message at both.
			stepIndex = 4;
		}
		else if(currentCity.wandererCount == 0)
		{
			stepIndex = 5;
		}
		else {
			stepIndex = 0;
		}
		runCurrentStep();
	}

	public final void startAppoint(byte actionType)
	{
		this.actionType = actionType;
		stepIndex = 0;
		// If the city's governorId field already equals its owner id, the action shows a message and
		// stops at step 2 without running the flow.
		if(currentCity.ownerId == currentCity.governorId)
		{
			resultView = new ResultCanvas3(this);
			resultView.resultText = GameText.eventMessages[2][4];
			resultView.setGeneral(GameData.generals[currentCity.ownerId]);
			Display.getDisplay(midlet).setCurrent(resultView);
			// Row 9 index 2 is 0x00, so continuing from this message goes to the map.
			stepIndex = 2;
			return;
		}
		runCurrentStep();
	}

	/** 投资前检查数值上限与资财 */
	public final void startInvest(byte actionType)
	{
		this.actionType = actionType;
		stepIndex = 0;
		resultView = new ResultCanvas3(this);
		// The exact equality tests work because each invest method clamps to these same values.
		// Index 4 of rows 10, 11, 13 and 14 is the map, so no move is used.
		if(actionType == 10 && currentCity.agriculture == 999)
		{
			resultView.resultText = GameText.eventMessages[3][2];
			resultView.setGeneral(GameData.generals[currentCity.governorId]);
			Display.getDisplay(midlet).setCurrent(resultView);
			stepIndex = 4;
			return;
		}
		if(actionType == 11 && currentCity.commerce == 999)
		{
			resultView.resultText = GameText.eventMessages[3][5];
			resultView.setGeneral(GameData.generals[currentCity.governorId]);
			Display.getDisplay(midlet).setCurrent(resultView);
			stepIndex = 4;
			return;
		}
		if(actionType == 13 && currentCity.disasterPrevention == 99)
		{
			resultView.resultText = GameText.eventMessages[3][6];
			resultView.setGeneral(GameData.generals[currentCity.governorId]);
			Display.getDisplay(midlet).setCurrent(resultView);
			stepIndex = 4;
			return;
		}
		if(actionType == 14 && currentCity.population == 990000)
		{
			resultView.resultText = GameText.eventMessages[3][7];
			resultView.setGeneral(GameData.generals[currentCity.governorId]);
			Display.getDisplay(midlet).setCurrent(resultView);
			stepIndex = 4;
			return;
		}
		// With zero money there is nothing to spend, because showInvestCost would cap amount at 0.
		if(currentCity.money == 0)
		{
			resultView.resultText = "资财不足";
			resultView.setGeneral(currentCity.generals[0]);
			Display.getDisplay(midlet).setCurrent(resultView);
			stepIndex = 4;
			return;
		}
		runCurrentStep();
	}

	/** 检查医院和是否有需要治疗的武将 */
	public final void startHeal(byte actionType)
	{
		boolean needsHealing = false;
		this.actionType = actionType;
		stepIndex = 0;
		resultView = new ResultCanvas3(this);
		// facilities is a bit set of buildings: 1 is weapon shop, 2 is school, 4 is hospital
		// and 8 is food shop.
		if((currentCity.facilities & 4) != 4)
		{
			resultView.resultText = "本城无医院,无法治疗武将";
			resultView.setGeneral(currentCity.generals[0]);
			Display.getDisplay(midlet).setCurrent(resultView);
			// Index 3 of row 19 is the map, so no move is used.
			stepIndex = 3;
			return;
		}
		for(int i = 0; i < currentCity.generalCount; i++)
		{
			if(currentCity.generals[i].health < currentCity.generals[i].maxHealth)
			{
				needsHealing = true;
				break;
			}
		}
		if(!needsHealing)
		{
			resultView.resultText = "将士均龙精虎猛!";
			resultView.setGeneral(currentCity.generals[0]);
			Display.getDisplay(midlet).setCurrent(resultView);
			stepIndex = 3;
			return;
		}
		runCurrentStep();
	}

	public final void startEnlist(byte actionType)
	{
		this.actionType = actionType;
		// stepIndex is not reset here, so the flow continues from whatever value it already holds.
		if(currentCity.generalCount == 10)
		{
			resultView = new ResultCanvas3(this);
			resultView.resultText = "本城置吏已足!";
			resultView.setGeneral(GameData.generals[currentCity.governorId]);
			Display.getDisplay(midlet).setCurrent(resultView);
			stepIndex = 5;
			return;
		}
		runCurrentStep();
	}

	/** 检查是否有同一势力的相邻城市 */
	public final void startTransport(byte actionType)
	{
		this.actionType = actionType;
		stepIndex = 0;
		for(byte i = 0; i < currentCity.neighbourCount; i++)
		{
			// Same neighbour test as startMove. Index 4 of row 12 is the no-target message,
			// followed by the map.
			if(GameData.cities[currentCity.neighbourIds[i]].ownerId == currentCity.ownerId)
			{
				runCurrentStep();
				return;
			}
		}
		stepIndex = 4;
		runCurrentStep();
	}

	public final void startAlliance(byte actionType)
	{
		this.actionType = actionType;
		byte count = 0;
		// Counts the factions 1 to 7 that have a factionId above 0 and are not the player's own.
		// For example, 3 such factions and 3 alliances give step 4.
		for(byte i = 1; i <= 7; i++)
		{
			if(GameData.factions[i].factionId > 0 && GameData.factions[i] != faction)
			{
				count++;
			}
		}
		// Ends at step 4 ("allied with all") once the alliance count is at least the number of other
		// active factions 1 to 7.
		if(UnitStats.count >= count)
		{
			stepIndex = 4;
		}
		else {
			stepIndex = 0;
		}
		runCurrentStep();
	}

	public final void advanceAfterChoice(int result)
	{
		if(result == 1)
		{
			actionType = 0;
			stepIndex = 2;
		}
		else {
			stepIndex++;
		}
		runCurrentStep();
	}

	public final void startFoodTrade(byte actionType)
	{
		this.actionType = actionType;
		// Index 3 of row 15 is the no-shop message.
		if((currentCity.facilities & 8) == 8)
		{
			stepIndex = 0;
		}
		else {
			stepIndex = 3;
		}
		runCurrentStep();
	}

	public final void startWeaponPurchase(byte actionType)
	{
		this.actionType = actionType;
		// Index 4 of row 16 is the no-shop message, followed by the map.
		if((currentCity.facilities & 1) == 1)
		{
			stepIndex = 0;
		}
		else {
			stepIndex = 4;
		}
		runCurrentStep();
	}

	public final void startStudy(byte actionType)
	{
		this.actionType = actionType;
		if((currentCity.facilities & 2) == 2)
		{
			byte i;
			// Training is offered if any general has intellect below 80. If the loop runs to the
			// end with none found, index 4 shows the all-trained message.
			for(i = 0; i < currentCity.generalCount; i++)
			{
				if(currentCity.generals[i].intellect < 80)
				{
					stepIndex = 0;
					break;
				}
			}
			if(i >= currentCity.generalCount)
			{
				stepIndex = 4;
			}
		}
		else {
			stepIndex = 3;
		}
		runCurrentStep();
	}

	public final void startReward(byte actionType)
	{
		this.actionType = actionType;
		// Rewarding is offered if any general has loyalty below 90. Otherwise index 4 reports that
		// all are loyal and index 5 returns to the map.
		for(byte i = 0; i < currentCity.generalCount; i++)
		{
			if(currentCity.generals[i].loyalty < 90)
			{
				stepIndex = 0;
				runCurrentStep();
				return;
			}
		}
		stepIndex = 4;
		runCurrentStep();
	}

	public final void resumeStep()
	{
		// Re-enters the table at the stored stepIndex, which the message methods advance before
		// showing their screen.
		runCurrentStep();
	}

	public final void setAmounts(short amount, short foodAmount, byte mode, int result)
	{
		if(result == 1)
		{
			actionType = 0;
			stepIndex = 2;
		}
		else {
			this.amount = amount;
			this.foodAmount = foodAmount;
			if(result == 0)
			{
				// Result 0 jumps to index 5; any other non-cancel result moves on one step.
				stepIndex = 5;
			}
			else {
				stepIndex++;
			}
		}
		runCurrentStep();
	}

	/** 战斗结束后的收尾处理 */
	public final void onBattleFinished()
	{
		busy = false;
		// Completes the step that startMarch did not advance on the battle path.
		stepIndex++;
		for(byte col = 0; col < TileGrid.cols; col++)
		{
			for(byte row = 0; row < TileGrid.rows; row++)
			{
				// Keeps only the low 4 bits of every map tile.
				TileGrid.grid[row][col] &= 0xf;
			}
		}
		// Battle images are released before the shared images are reloaded, so both sets are never
		// held together.
		ImageBank.releaseFieldImages();
		battle = null;
		ImageBank.reloadCommonImages();
		// battleEndType picks the follow-up after battle: 1 processes a faction, 2 goes to step 8 to
		// choose a new home city, 3 uses one move and asks the main thread to exit.
		if(battleEndType == 1)
		{
			GameData.rules.chooseSuccessor(selectedFaction.factionId);
			battleEndType = 0;
		}
		else if(battleEndType == 2)
		{
			cityView.showLordDeath(faction);
			battleEndType = 0;
			// Index 8 of row 3 is the city menu in mode 111, used to choose a new home city.
			stepIndex = 8;
		}
		else if(battleEndType == 3)
		{
			// With one move left, the runCurrentStep below can finish the turn through
			// advanceMove.
			moveCount = 1;
			battleEndType = 0;
			gameThread.exitRequested = true;
		}
		runCurrentStep();
	}

	public final void setFactionChoice(Faction selected, int result)
	{
		if(result == 1)
		{
			actionType = 0;
			stepIndex = 2;
		}
		else {
			// The chosen faction is kept for formAlliance.
			selectedFaction = selected;
			stepIndex++;
		}
		runCurrentStep();
	}

	public final void setAmount(short amount, int result)
	{
		if(result == 1)
		{
			actionType = 0;
			stepIndex = 2;
		}
		else {
			// Stores the value for the command, for example the reward value read by
			// rewardGeneral.
			this.amount = amount;
			stepIndex++;
		}
		runCurrentStep();
	}

	public final void advanceAfterCostConfirm(int result)
	{
		if(result == 1)
		{
			actionType = 0;
			stepIndex = 2;
		}
		else {
			stepIndex++;
		}
		runCurrentStep();
	}

	public final void advanceOnReturn(int result)
	{
		if(result == 1)
		{
			actionType = 0;
			stepIndex = 2;
		}
		else {
			stepIndex++;
		}
		runCurrentStep();
	}

	public final void handleWeaponPurchase(int result)
	{
		resultView = new ResultCanvas3(this);
		// Result 0 advances, 1 cancels, and 2 (no money) and 3 (weapon unusable) show a message
		// and jump to index 5 of row 16, the map.
		switch(result)
		{
			case 0:
				stepIndex++;
				break;
			case 1:
				actionType = 0;
				stepIndex = 2;
				break;
			case 2:
				resultView.resultText = "资财不足";
				resultView.setGeneral(currentCity.generals[0]);
				Display.getDisplay(midlet).setCurrent(resultView);
				stepIndex = 5;
				return;
			case 3:
				resultView.resultText = "启禀主公,属下无法使用此武器";
				resultView.setGeneral(targetGeneral);
				Display.getDisplay(midlet).setCurrent(resultView);
				stepIndex = 5;
				return;
			default:
				break;
		}
		runCurrentStep();
	}

	public final void advanceOnCancel(int result)
	{
		if(result == 1)
		{
			actionType = 0;
			stepIndex = 2;
		}
		else {
			stepIndex++;
		}
		runCurrentStep();
	}

	public final void chooseSaveSlot(int slot)
	{
		// Slot 5 stands for cancel; any other value is stored as the slot whose store names
		// saveGame builds.
		if(slot == 5)
		{
			actionType = 0;
			stepIndex = 2;
		}
		else {
			saveSlot = (byte)slot;
			stepIndex++;
		}
		runCurrentStep();
	}

	/** 回合开始: 计算行动次数并定位主城 */
	public final void startTurn()
	{
		// Resets moves from the city count and moves currentCity to the city the ruler governs. If
		// none matches, currentCity is unchanged.
		moveCount = getFactionLevel(faction);
		for(byte i = 0; i < faction.cityCount; i++)
		{
			if(faction.cities[i].ownerId == faction.cities[i].governorId)
			{
				currentCity = faction.cities[i];
				break;
			}
		}
		cityView.selectCity(currentCity);
		cityView.mode = 0;
		cityView.repaint();
	}

	public final void showCurrentCity()
	{
		// Setting target and current to the same city centres the map on it. The map receives the
		// old actionType before it is reset to 0.
		targetCity = currentCity;
		cityView.selectCity(currentCity);
		mapView = new MapCanvas(this, midlet);
		mapView.setCities(currentCity, targetCity);
		mapView.setMode(actionType);
		Display.getDisplay(midlet).setCurrent(mapView);
		mapView.repaint();
		actionType = 0;
		stepIndex = 0;
	}

	public final void repaintCityView()
	{
		cityView.repaint();
		// serviceRepaints makes the repaint happen before this call returns.
		cityView.serviceRepaints();
	}

}
