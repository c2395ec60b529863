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
    public GameThread gameMain;

    //所选的势力
    public Faction faction;
    public Faction selectedFaction;
    //当前城市
    public City currentCity;
    //目标城市
    public City targetCity;
    //当前武将
    public General[] generals;
    //当前选中的武将
    public General selectedGeneral;
    public General targetGeneral;
    //选中的武将数量
    public byte generalCount;
    //当前在执行的动作
    public byte actionType;
    //当前的操作步骤
    public byte stepIndex;
    //本回合剩余行动次数
    public byte moveCount;
    public short amount;
    public short troopAmount;
    //存档序号
    public byte saveSlot;
    //内置的游戏流程控制表
    public byte[][] switch_table;
    //战斗结束后的处理类型
    public byte end_type = 0;
    //控制重复的标记
    public boolean busy = false;

    public MapCanvas mapView;
    public StrategyCanvas cityView;
    public TroopSelectCanvas commandView;
    public ResultCanvas3 resultView;
    public UnitMover dynamicCanvas3;

    /** 生成流程控制表: 每项为一个动作的步骤序列, 0x64 表示执行该动作 */
    public final void initActionTable()
    {
        // Indexed by actionType; each row is the list of step codes that runCurrentStep dispatches
        // on, walked by stepIndex. Row 17 is never filled, so starting action 17 would hit a null
        // row.
        switch_table = new byte[25][];
        // Step code 0x64 (100) calls performAction, which for most actions moves stepIndex on by
        // one itself before its result screen is shown.
        switch_table[ 0] = new byte[] { 0x02, 0x64, 0x00 };
        switch_table[ 1] = new byte[] { 0x02, 0x03, 0x04, 0x01, 0x04, 0x00, 0x04, 0x03, 0x64, 0x01, 0x04, 0x00 };
        switch_table[ 2] = new byte[] { 0x05, 0x01 };
        switch_table[ 3] = new byte[] { 0x02, 0x03, 0x06, 0x03, 0x64, 0x04, 0x07, 0x01, 0x02, 0x03, 0x04, 0x01, 0x04, 0x00 };
        switch_table[ 4] = new byte[] { 0x02, 0x08 };
        switch_table[ 5] = new byte[] { 0x09, 0x03, 0x64, 0x01, 0x04, 0x00 };
        switch_table[ 6] = new byte[] { 0x03, 0x0A, 0x01 };
        switch_table[ 7] = new byte[] { 0x03, 0x03, 0x64, 0x01, 0x04, 0x04, 0x00 };
        switch_table[ 8] = new byte[] { 0x03, 0x0B, 0x64, 0x01, 0x04, 0x00 };
        switch_table[ 9] = new byte[] { 0x03, 0x64, 0x00 };
        switch_table[10] = new byte[] { 0x03, 0x0C, 0x64, 0x01, 0x00 };
        switch_table[11] = new byte[] { 0x03, 0x0C, 0x64, 0x01, 0x00 };
        switch_table[12] = new byte[] { 0x02, 0x10, 0x04, 0x01, 0x04, 0x00 };
        switch_table[13] = new byte[] { 0x03, 0x0D, 0x64, 0x01, 0x00 };
        switch_table[14] = new byte[] { 0x03, 0x0C, 0x64, 0x01, 0x00 };
        switch_table[15] = new byte[] { 0x0E, 0x04, 0x01, 0x04, 0x00 };
        switch_table[16] = new byte[] { 0x03, 0x0F, 0x04, 0x01, 0x04, 0x00 };
        switch_table[18] = new byte[] { 0x03, 0x64, 0x01, 0x04, 0x04, 0x00 };
        switch_table[19] = new byte[] { 0x03, 0x64, 0x01, 0x00 };
        switch_table[20] = new byte[] { 0x02, 0x03, 0x03, 0x64, 0x01 };
        switch_table[21] = new byte[] { 0x02, 0x03, 0x03, 0x64, 0x01, 0x00 };
        switch_table[22] = new byte[] { 0x11, 0x64, 0x00 };
        switch_table[23] = new byte[] { 0x11, 0x64, 0x00 };
        switch_table[24] = new byte[] { 0x12, 0x00 };
    }

    //根据势力的城市数量计算本回合可行动次数。
    public final byte getFactionLevel(Faction factionInfo)
    {
    	byte cityNum = factionInfo.cityCount;    //势力的城市数量
        // Clamps the city count to the range 3..8, so 1 city gives 3 moves, 5 gives 5 and 12 gives
        // 8.
        byte factionLevel = cityNum < 3? (byte)3: (cityNum > 8? (byte)8: cityNum);
        return factionLevel;
    }

//武将ID写入函数
public final short GeneralID(General param1,byte[] param2, short n)
{
	short index = n;
	n++;
	// The id is written little-endian in two bytes, low byte first.
	param2[index] = (byte)(param1.id & 0xFF);
	short index1 = n;
	n++;
	param2[index1] = (byte)(param1.id >> 8);
	return n;
}

//武将写入函数
public final short General(General param1,byte[] param2, short n)
{
	// Writes 11 bytes per general in a fixed order that the loader must read back the same way, so
	// any new field has to be added on both sides.
	short index = n;
	n++;
	param2[index] = (byte)(param1.troopType );
	index = n;
	n++;
	param2[index] = param1.level;
	index = n;
	n++;
	param2[index] = (byte)(param1.troops & 0xFF);
	index = n;
	n++;
	param2[index] = (byte)(param1.troops >> 8);
	index = n;
	n++;
	param2[index] = param1.health;
	index = n;
	n++;
	param2[index] = param1.intellect;
	index = n;
	n++;
	param2[index] = param1.loyalty;
	index = n;
	n++;
	param2[index] = (byte)(param1.rankPoints & 0xFF);
	index = n;
	n++;
	param2[index] = (byte)(param1.rankPoints >> 8);
	index = n;
	n++;
	param2[index] = param1.weapon;
	index = n;
	n++;
	param2[index] = param1.armor;
	return n;
}

//城池写入函数
public final short City(City param1,byte[] param2, short n)
{
	// Writes 27 bytes per city in a fixed little-endian layout. randomSeed takes four bytes and
	// population only one.
	short index = n;
	n++;
	param2[index] = (byte)(param1.ownerId & 0xFF);
	index = n;
	n++;
	param2[index] = (byte)(param1.ownerId >> 8);
	index = n;
	n++;
	param2[index] = (byte)(param1.governorId & 0xFF);
	index = n;
	n++;
	param2[index] = (byte)(param1.governorId >> 8);
	index = n;
	n++;
	param2[index] = (byte)(param1.rule);
	index = n;
	n++;
	param2[index] = (byte)(param1.money & 0xFF);
	index = n;
	n++;
	param2[index] = (byte)(param1.money >> 8);
	index = n;
	n++;
	param2[index] = (byte)(param1.food & 0xFF);
	index = n;
	n++;
	param2[index] = (byte)(param1.food >> 8);
	index = n;
	n++;
	param2[index] = (byte)(param1.agriculture & 0xFF);
	index = n;
	n++;
	param2[index] = (byte)(param1.agriculture >> 8);
	index = n;
	n++;
	param2[index] = (byte)(param1.commerce & 0xFF);
	index = n;
	n++;
	param2[index] = (byte)(param1.commerce >> 8);
	index = n;
	n++;
	param2[index] = (byte)(param1.population & 0xFF);
	index = n;
	n++;
	param2[index] = (byte)(param1.population >>8 & 0xFF);
	index = n;
	n++;
	param2[index] = (byte)(param1.population >>16 & 0xFF);
	index = n;
	n++;
	param2[index] = (byte)(param1.population >>24);

	index = n;
	n++;
	param2[index] = param1.disasterPrevention;
	index = n;
	n++;
	param2[index] = param1.generalCount;
	index = n;
	n++;
	param2[index] = param1.hiddenCount;
	index = n;
	n++;
	param2[index] = param1.wandererCount;
	index = n;
	n++;
	param2[index] = (byte)(param1.troops & 0xFF);
	index = n;
	n++;
	param2[index] = (byte)(param1.troops >> 8);
	index = n;
	n++;
	param2[index] = (byte)(param1.reserveTroops & 0xFF);
	index = n;
	n++;
	param2[index] = (byte)(param1.reserveTroops >> 8);
	index = n;
	n++;
	param2[index] = param1.treasures;
	index = n;
	n++;
	param2[index] = param1.facilities;
	index = n;
	n++;
	param2[index] = param1.shopTable;
	return n;
}

//势力写入函数
public final short Faction(Faction param1,byte[] param2, short n)
{
	short index = n;
	n++;
	param2[index] = (byte)(param1.ownerId & 0xFF);
	index = n;
	n++;
	param2[index] = (byte)(param1.ownerId >> 8);
	return n;
}

/**游戏记录存储*/
public final void saveGame()
{
	short a=0;
	String str="overview"+saveSlot;//保存势力信息
	String str1="record"+saveSlot;//保存游戏信息
	RecordStore ReadInfo=null;

	// Deletes both stores first so that re-adding the records starts from a new, empty store and
	// never appends to an old save.
	try {//如果这个存档有势力则删除记录
		if(GameData.saveSlots[saveSlot].rulerId>0){
	    RecordStore.deleteRecordStore(str);
		RecordStore.deleteRecordStore(str1);}

	// One 1024-byte buffer is reused for every record. Each record written must fit in it, so the
	// city and general data are split across several records.
	byte[] D=new byte[1024];

	//创建存档概要记录
	ReadInfo=RecordStore.openRecordStore(str,true,RecordStore.AUTHMODE_ANY,true);

	//势力
	D[0]=(byte)(faction.ownerId&255);
	D[1]=(byte)(faction.ownerId>>8);

	//年回合
	D[2]=GameData.month;
	D[3]=(byte)(GameData.year&255);
	D[4]=(byte)(GameData.year>>8);

	GameData.saveSlots[saveSlot].rulerId = faction.ownerId;
	GameData.saveSlots[saveSlot].month = GameData.month;
	GameData.saveSlots[saveSlot].year = GameData.year;
	GameData.saveSlots[saveSlot].rulerName = faction.name;
	
	//写入位置
    short s=5;

    //保存君主名
	if(faction.ownerId>228){

       // The length byte counts UTF-16 bytes, two per char. A name of 3 chars stores 6.
       D[s]=(byte)(((byte)faction.name.length())*2);

       s++;

    char[] s_char=faction.name.toCharArray();
    for(short s1=0;s1<((byte)s_char.length);s1++){

	D[s]=(byte)(s_char[s1]&255);

	s++;

	D[s]=(byte)(s_char[s1]>>8);

	s++;

    }}

	//写入概要记录
	ReadInfo.addRecord(D,0,s);

	ReadInfo.closeRecordStore();

 // The main record store holds, in order: a header with the first 18 cities, the other 18 cities,
 // generals 1 to 80, generals 81 to 160, and a last record with generals 161 to 228 plus roster,
 // factions, units, scenario flags and treasury.
 ReadInfo=RecordStore.openRecordStore(str1,true,RecordStore.AUTHMODE_ANY,true);//打开RecordStore
    
	//存档头
	for(a=0;a<8;a++){

		D[a]=gameMain.yetToAct[a];

	}

	D[a]=faction.factionId;
	a++;

	//当前城市ID
	D[a]=currentCity.cityId;
	a++;

	//剩余行动次数
	D[a]=moveCount;
	a++;

	//年月
	D[a]=GameData.month;a++;D[a]=(byte)(GameData.year&255);a++;D[a]=(byte)(GameData.year>>8);a++;

	//季节
	D[a]=GameData.mode;a++;

	//城市及其武将、在野武将、其他武将，从城池ID1至36
    for(short s1=1;s1<37;s1++){
       //城市信息
       City shell=GameData.cities[s1];
		// After each city its general ids follow. agricultureLevel, moraleLevel and defenseLevel
		// are used here as the counts of the generals, wanderers and officers arrays.
		a=City(shell,D,a);

       //武将ID
       for(short i=0;i< shell.generalCount;i++){
         a=GeneralID(shell.generals[i],D,a);

       }

       for(short i=0;i<(shell.wandererCount);i++){
	    a=GeneralID(shell.wanderers[i],D,a);

       }

       for(short i=0;i<(shell.hiddenCount);i++){
	    a=GeneralID(shell.hiddenGenerals[i],D,a);

       }
       // The write offset is reset after city 18, so the second half of the cities starts again at
       // offset 0 in its own record.
       if(s1==18){
			//前18座城市写成一条记录
			ReadInfo.addRecord(D,0,a);
			a=0;}
    }

    //剩余城市写成一条记录
	ReadInfo.addRecord(D,0,a);

    // Generals go in blocks of 80 at 11 bytes each, which is 880 bytes and fits in the 1024-byte
    // buffer.
    a=0;//计数
    //武将分三段写入
    for( short i=1;i< 81;i++){
		a=General(GameData.generals[i],D,a);}


	ReadInfo.addRecord(D,0,a);
    a=0;//计数
    for( short i=81;i<161;i++){
  	    a=General(GameData.generals[i],D,a);
    }

	ReadInfo.addRecord(D,0,a);
	a=0;//计数
    for( short i=161;i<229;i++){
  	    a=General(GameData.generals[i],D,a);
   }
   a=GameData.writeRoster(D,a);

	//势力
	for(short s1=1;s1<=8;s1++){

	   a=Faction(GameData.factions[s1],D,a);

	}

	// Each unit takes two bytes, tier and weight, after a one-byte count, so nextId has to fit in
	// a byte.
	D[a]=UnitStats.count;a++;//部队数量
    for(short s1=0;s1<UnitStats.count;s1++){//所有部队单元
    	D[a]=GameData.alliances[s1].factionId;a++;

    	D[a]=GameData.alliances[s1].turnsLeft;a++;

    }

	if(GameData.sound.soundOn==true){D[a]=1;}else{D[a]=0;}a++;
	if(GameData.sound.paused==true){D[a]=1;}else{D[a]=0;}a++;
	D[a]=GameData.sound.volumeLevel;a++;

	D[a]=(byte)(GameData.avatarTable[0]&255);a++;
	D[a]=(byte)(GameData.avatarTable[0]>>8);a++;

	D[a]=(byte)(GameData.avatarTable[1]&255);a++;
	D[a]=(byte)(GameData.avatarTable[1]>>8);a++;

	D[a]=(byte)(GameData.avatarTable[2]&255);a++;
	D[a]=(byte)(GameData.avatarTable[2]>>8);a++;
    	
	ReadInfo.addRecord(D,0,a);

	ReadInfo.closeRecordStore();}catch(Exception w){
		// A save that fails part way is not kept: its stores are closed and deleted and the slot
		// shows as empty.
		GameData.saveSlots[saveSlot].rulerId = 0;
		try{ReadInfo.closeRecordStore();}catch(Exception e){}
		try{RecordStore.deleteRecordStore(str);}catch(Exception e){}
		try{RecordStore.deleteRecordStore(str1);}catch(Exception e){}
	}

}

    /** 设置存档序号并返回主线程 */
    public final void confirmSaveSlot()
    {
        // Passes the slot to the main thread and raises its done flag before returning to the
        // menu.
        gameMain.slotIndex = saveSlot;
        gameMain.resumeRequested = true;
        resetMapState();
        gameMain.notifyWaiters();
    }

    /** 显示存档选择界面 */
    public final void showHelp()
    {
        RecordCanvas recordCanvas = new RecordCanvas(this);
        recordCanvas.mode = actionType;
        Display.getDisplay(midlet).setCurrent(recordCanvas);
    }

    public final void showIntro()
    {
        OptionsCanvas optionsCanvas = new OptionsCanvas(this);
        Display.getDisplay(midlet).setCurrent(optionsCanvas);
        // Advances the step here because OptionsCanvas does not report back through any of the on*
        // callbacks.
        stepIndex++;
    }

    /** 显示过渡界面 */
    public final void showLoadingScreen()
    {
        SplashCanvas splashCanvas = new SplashCanvas();
        Display.getDisplay(midlet).setCurrent(splashCanvas);
        splashCanvas.serviceRepaints();
    }

	public final void showCityView(Evsaria ml,Faction f1,GameThread g) {
		init(ml, g);
    	this.faction = f1;

    	// A null selection makes the city view show no particular city.
    	cityView.selectCity((City) null);
        //显示主城界面
    	Display.getDisplay(ml).setCurrent(cityView);
	}
	
    /** 初始化 */
	public final void init(Evsaria midlet, GameThread gameMain) {
		this.midlet = midlet;
    	this.gameMain = gameMain;
    	actionType = 0;
    	stepIndex = 0;
    	cityView = new StrategyCanvas(this);
    	
    	//生成流程控制表
    	initActionTable();
	}

    /** 设置势力、当前城市与剩余行动次数 */
    public final void setupCity(Faction faction, byte ownerId, byte nextId)
    {
        this.faction = faction;
	    //设置当前城市
        currentCity = GameData.cities[ownerId];
	    //剩余行动次数
        moveCount = nextId;
    }
    
	/** 重置地图参数 */
	public final void resetMapState() {
		stepIndex = 0;
    	actionType = 0;
    	mapView = new MapCanvas(this, this.midlet);
    	//城市中对武将的选中模式
    	for(int i=0; i < currentCity.generalCount; i++)
    	{
    		currentCity.generals[i].selected = false;
    	}
    	//城市中对在野将的选中模式
    	for(int i=0; i < currentCity.wandererCount; i++)
    	{
    		currentCity.wanderers[i].selected = false;
    	}
    	// Calls gc after a new MapCanvas is created so the old canvases can be reclaimed on
    	// low-memory devices.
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
		byte param = 0;
		resetMapState();

		//剩余行动次数减一
		moveCount--;

		//判断回合结束
		if(moveCount <= 0)
		{
			//返回主界面
	        actionType = param;
		    cityView.selectCity(null);
	        Display.getDisplay(midlet).setCurrent(cityView);
	        gameMain.notifyWaiters();
	        return;
		}
		else {
			//当前城市的势力不是本方势力
			if(currentCity.ownerId != faction.ownerId)
			{
				//从本势力中找到主城city
			    for(param = 0; param < faction.cityCount; param++)
			    {
			    	if(faction.cities[param].ownerId == faction.cities[param].governorId)
			    	{
			    		currentCity = faction.cities[param];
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
		// Action 3 at step 8 picks a new home city, so the city view is shown in mode 111.
		if(actionType == 3 && stepIndex == 8)
		{
			cityView.mode = (byte)111;
		}
		Display.getDisplay(midlet).setCurrent(cityView);
	}
	
	/** 显示执行该行动的武将列表窗口 */
	public final void showCommandMenu()
	{
	    commandView = new TroopSelectCanvas(this);
	    commandView.setCities(currentCity, targetCity);
	    // These action/step pairs pick a single general and use mode 6. March-type steps use mode
	    // 100, and succession uses mode 111.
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
		if(actionType == 1 && (stepIndex == 2 || stepIndex == 6))
		{
			resultView.setItem(generals[0]);
			resultView.resultText = GameText.eventMessages[0][0];
			Display.getDisplay(midlet).setCurrent(resultView);
			stepIndex++;
		}
		else if(actionType == 1 && stepIndex == 4)
		{
			resultView.setItem(currentCity.generals[0]);
			resultView.resultText = "当前无可移动的城!";
			Display.getDisplay(midlet).setCurrent(resultView);
			stepIndex++;
		}
		else if(actionType == 1 && stepIndex == 10)
		{
			resultView.setItem(currentCity.generals[0]);
			resultView.resultText = "本城置吏已足!";
			Display.getDisplay(midlet).setCurrent(resultView);
			stepIndex++;
		}
		else if(actionType == 3 && stepIndex == 5)
		{
			resultView.setItem(generals[0]);
			resultView.resultText = GameText.eventMessages[0][2];
			if(targetCity.ownerId > 0)
			{
				resultView.exitAfter = true;
			}
			Display.getDisplay(midlet).setCurrent(resultView);
			stepIndex++;
		}
		else if(actionType == 3 && stepIndex == 10)
		{
			resultView.setItem(currentCity.generals[0]);
			resultView.resultText = "新君主继位了";
			Display.getDisplay(midlet).setCurrent(resultView);
			stepIndex++;
		}
		else if(actionType == 3 && stepIndex == 12)
		{
			resultView.setItem(currentCity.generals[0]);
			resultView.resultText = "当前无可战争城市!";
			Display.getDisplay(midlet).setCurrent(resultView);
			stepIndex++;
		}
		else if(actionType == 5)
		{
			resultView.setItem(currentCity.generals[0]);
			resultView.resultText = "已与所有势力同盟";
			Display.getDisplay(midlet).setCurrent(resultView);
			stepIndex++;
		}
		else if(actionType == 7 && stepIndex == 4)
		{
			resultView.setItem(currentCity.generals[0]);
			resultView.resultText = "本城置吏已足!";
			Display.getDisplay(midlet).setCurrent(resultView);
			// Skips two steps, passing over the "no wanderers" message at step 5.
			stepIndex += 2;
		}
		else if(actionType == 7 && stepIndex == 5)
		{
			resultView.setItem(currentCity.generals[0]);
			resultView.resultText = "野无遗贤!";
			Display.getDisplay(midlet).setCurrent(resultView);
			stepIndex++;
		}
		else if(actionType == 8)
		{
			resultView.setItem(currentCity.generals[0]);
			resultView.resultText = "吏士皆忠心不贰!";
			Display.getDisplay(midlet).setCurrent(resultView);
			stepIndex++;
		}
		else if(actionType == 12 && stepIndex == 2)
		{
			resultView.setItem(currentCity.generals[0]);
			resultView.resultText = GameText.eventMessages[0][0];
			Display.getDisplay(midlet).setCurrent(resultView);
			stepIndex++;
		}
		else if(actionType == 12 && stepIndex == 4)
		{
			resultView.setItem(currentCity.generals[0]);
			resultView.resultText = "当前无可输送的城!";
			Display.getDisplay(midlet).setCurrent(resultView);
			stepIndex++;
		}
		else if(actionType == 15 && stepIndex == 1)
		{
			resultView.setItem(currentCity.generals[0]);
			resultView.resultText = GameText.eventMessages[4][0];
			Display.getDisplay(midlet).setCurrent(resultView);
			stepIndex++;
		}
		else if(actionType == 15 && stepIndex == 3)
		{
			resultView.setItem(currentCity.generals[0]);
			resultView.resultText = "本城无粮店,无法买卖粮草";
			Display.getDisplay(midlet).setCurrent(resultView);
			stepIndex++;
		}
		else if(actionType == 16 && stepIndex == 2)
		{
			resultView.setItem(targetGeneral);
			resultView.resultText = GameText.eventMessages[4][1];
			Display.getDisplay(midlet).setCurrent(resultView);
			stepIndex++;
		}
		else if(actionType == 16 && stepIndex == 4)
		{
			resultView.setItem(currentCity.generals[0]);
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
			resultView.setItem(currentCity.generals[0]);
			Display.getDisplay(midlet).setCurrent(resultView);
			// Both messages jump straight to step 5, which is the closing 0x00 step (show map) of
			// row 18.
			stepIndex = 5;
		}
	}
	
	public final void showTradeScreen()
	{
		TroopCanvas troopView;
		troopView = new TroopCanvas(this);
		troopView.squad = currentCity;
		Display.getDisplay(midlet).setCurrent(troopView);
	}

    /** 显示城市内政界面 */
	public final void showCityInfo()
	{
		GameScreen gameScreen;
		gameScreen = new GameScreen(this);
		gameScreen.setTown(currentCity);
		Display.getDisplay(midlet).setCurrent(gameScreen);
	}

    /**部队出征: 目标为空城则直接占领, 否则进入战斗*/
	public final void startMarch()
	{
		// busy stops a second march from starting while this one or its battle is still running.
		// onBattleFinished clears it again.
		if(busy == true){return;}
		busy = true;
		// Grain and gold leave the source city before the outcome is known. On an empty target
		// they are added to it.
		currentCity.money -= amount;
		currentCity.food -= troopAmount;
		if(targetCity.ownerId == 0)
		{
			// Appends with no bounds check, so faction.cities needs room for one more city.
			faction.cities[faction.cityCount++] = targetCity;
			targetCity.ownerId = faction.ownerId;
			targetCity.lordName = faction.name;
			targetCity.governorId = ((General)generals[0]).id;
			targetCity.governorName = ((General)generals[0]).name;
			targetCity.generalCount = generalCount;
			for(byte i=0;i<generalCount;i++)
			{
				targetCity.generals[i] = generals[i];
			}
			// wallLevel holds a stat computed from the marching generals, and reassignGeneral
			// adjusts it by the troops of each general that moves.
			targetCity.troops = GameData.sumSoldiers(generals, generalCount);
			targetCity.money += amount;
			targetCity.food += troopAmount;
			currentCity = targetCity;
			// After an unopposed capture the flow goes on to the next step at once. In a battle,
			// onBattleFinished does this later.
			this.stepIndex++;
			busy = false;
			runCurrentStep();
		}
		else
		{
			showLoadingScreen();
			dynamicCanvas3 = null;
			//创建战役过程界面实例
			dynamicCanvas3 = new UnitMover(midlet, this,
					faction.ownerId, currentCity, targetCity, generals, generalCount, amount, troopAmount);
			dynamicCanvas3.start();
		}
	}

    /**显示游戏地图界面*/
	public final void showMapView()
	{
		mapView = new MapCanvas(this, midlet);
		mapView.setCities(currentCity, targetCity);
		mapView.setMode(actionType);
		Display.getDisplay(midlet).setCurrent(mapView);
	}
	
    /**显示游戏菜单*/
	public final void showGameMenu()
	{
		MenuCanvas menuCanvas;
		menuCanvas = new MenuCanvas(this);
		Display.getDisplay(midlet).setCurrent(menuCanvas);
	}
	
	public final void recruitGeneral()
	{
		General general;
		general = (General)GameData.generals[selectedFaction.ownerId];
		int result = GameData.rules.evaluateMatch(targetGeneral, general);
		resultView = new ResultCanvas3(this);
		resultView.setItem(targetGeneral);
		if(result == 0)
		{
			resultView.resultText = GameText.eventMessages[1][0];
			// A successful result adds a unit entry with fixed weight 12. The count nextId is what
			// startAttack and startAlliance later check against.
			GameData.alliances[UnitStats.count] = new UnitStats();
			GameData.alliances[UnitStats.count].factionId = (byte)selectedFaction.factionId;
			GameData.alliances[UnitStats.count].turnsLeft = (byte)12;
			UnitStats.count++;
		}
		else {
			resultView.resultText = GameText.eventMessages[1][1];
		}
		Display.getDisplay(midlet).setCurrent(resultView);
		this.stepIndex++;
	}

	/** 登用在野武将 */
	public final void transferGeneral()
	{
		resultView = new ResultCanvas3(this);
		if(GameData.rules.tryRecruit(targetGeneral, selectedGeneral))
		{
			// Adds the general at index agricultureLevel, so a city with 10 generals must not
			// reach this point; startSearch guards against that.
			currentCity.generals[currentCity.generalCount] = selectedGeneral;
			currentCity.generalCount++;
			currentCity.wanderers = GameData.removeGeneral(currentCity.wanderers, currentCity.wandererCount, selectedGeneral);
			currentCity.wandererCount--;
			resultView.resultText = GameText.eventMessages[2][0];
		}
		else {
			resultView.resultText = GameText.eventMessages[2][1];
		}
		resultView.setItem(targetGeneral);
		Display.getDisplay(midlet).setCurrent(resultView);
		this.stepIndex++;
	}

	/** 提升武将忠诚 */
	public final void trainGeneral()
	{
	    int add = GameData.rules.rollTroops((int)amount);
		//加忠
		targetGeneral.loyalty += add;
		// Loyalty is capped at 99. A byte add that overflows could wrap to a negative value before
		// this check.
		if(targetGeneral.loyalty > 99){targetGeneral.loyalty = (byte)99;}
		// An amount of exactly 200 uses up one tradeLevel instead of grain.
		if(amount == 200){currentCity.treasures--;}
		else{currentCity.money -= amount;}
		resultView = new ResultCanvas3(this);
		resultView.setItem(targetGeneral);
		resultView.resultText = GameText.eventMessages[2][2];
		Display.getDisplay(midlet).setCurrent(resultView);
		this.stepIndex++;
	}

	public final void relocateGeneral()
	{
		currentCity.governorId = ((General)targetGeneral).id;
		currentCity.governorName = ((General)targetGeneral).name;
		GameData.rules.moveLeaderFirst(currentCity);
		resultView = new ResultCanvas3(this);
		resultView.setItem(targetGeneral);
		resultView.resultText = GameText.eventMessages[2][3];
		Display.getDisplay(midlet).setCurrent(resultView);
		this.stepIndex++;
	}

	public final void investFarming()
	{
	    int i = (int)amount;
	    //更新值
	    int grainRate = GameData.rules.rollYield(targetGeneral, amount);
        currentCity.money -= i;
        currentCity.agriculture += grainRate;
        // grainRate, goldRate and commerceLevel are capped at 999, 999 and 99. startInvest checks
        // for these exact values to refuse further investment.
        if(currentCity.agriculture > 999)
        {
        	currentCity.agriculture = 999;
        }
        //人口增加
	    if(currentCity.rule<99) {currentCity.rule++;}
	    //显示效果文字
	    resultView = new ResultCanvas3(this);
	    resultView.setItem(targetGeneral);
	    resultView.resultText = GameText.eventMessages[3][0];
	    Display.getDisplay(this.midlet).setCurrent(resultView);
	    this.stepIndex++;
	}

	public final void investCommerce()
	{
	    int i = (int)amount;
	    //更新值
	    int goldRate = GameData.rules.rollYield(targetGeneral, amount);
	    //花钱
        currentCity.money -= i;
	    currentCity.commerce += goldRate;
	    if(currentCity.commerce > 999)
	    {
	    	currentCity.commerce = 999;
	    }
	    //人口增加
	    if(currentCity.rule<99) {currentCity.rule++;}
	    //显示效果文字
	    resultView = new ResultCanvas3(this);
	    resultView.setItem(targetGeneral);
	    resultView.resultText = GameText.eventMessages[3][1];
	    Display.getDisplay(this.midlet).setCurrent(resultView);
	    this.stepIndex++;
	}

	public final void investDefense()
	{
	    int i = (int)amount;
	    //更新值
        int commerceLevel = GameData.rules.rollHalfRange(targetGeneral, amount);
        currentCity.money -= i;
        currentCity.disasterPrevention += commerceLevel;
        if(currentCity.disasterPrevention > 99)
        {
        	currentCity.disasterPrevention = 99;
        }
	    //显示效果文字
	    resultView = new ResultCanvas3(this);
	    resultView.setItem(targetGeneral);
	    resultView.resultText = GameText.eventMessages[3][3];
	    Display.getDisplay(midlet).setCurrent(resultView);
	    this.stepIndex++;
	}

	public final void investDevelopment()
	{
	    int i = (int)amount;
	    //更新值
        int randomSeed = GameData.rules.rollCapacity(targetGeneral, amount);
        currentCity.money -= i;
        currentCity.population += randomSeed;
        // Capped at 990000; startInvest compares against this exact value.
        if(currentCity.population > 990000) {currentCity.population = 990000;}
	    if(currentCity.rule < 99) {currentCity.rule++;}
	    //显示效果文字
	    resultView = new ResultCanvas3(this);
	    resultView.setItem(targetGeneral);
	    resultView.resultText = GameText.eventMessages[3][4];
	    Display.getDisplay(midlet).setCurrent(resultView);
	    this.stepIndex++;
	}

	public final void trainSkill()
	{
	    int i = 10;
	    int dev = 0;
	    // The training cost drops as training grows: 30 grain below 30, 20 below 60, and 10
	    // otherwise.
	    if(targetGeneral.intellect < 30){i = 30;}
	    else if(targetGeneral.intellect < 60){i = 20;}
	    resultView = new ResultCanvas3(this);
	    if(currentCity.money >= i)
	    {
	    	dev = GameData.rules.rollGrowth(targetGeneral);
	    	targetGeneral.intellect += dev;
	        currentCity.money -= i;
		    resultView.setItem(targetGeneral);
		    resultView.resultText = GameText.eventMessages[4][3];
		    Display.getDisplay(midlet).setCurrent(resultView);
		    this.stepIndex++;
	    }
	    else {
		    resultView.setItem(currentCity.generals[0]);
		    resultView.resultText = "资财不足";
		    Display.getDisplay(midlet).setCurrent(resultView);
	        // Not enough grain sends the flow to step 5, the closing map step of row 18.
	        stepIndex = 5;
	    }
	}

	/** 治疗武将 */
	public final void recruitSoldiers()
	{
		resultView = new ResultCanvas3(this);
		//资财少于50
		if(currentCity.money < 50)
		{
			resultView.setItem(targetGeneral);
			resultView.resultText = "资财不足";
			Display.getDisplay(this.midlet).setCurrent(resultView);
		    stepIndex = 3;
	        return;
		}
		//恢复体力, 不超过上限
		targetGeneral.health += (byte)GameData.rules.rollDelay();
		// The hp < 0 test catches a byte wrap from the addition and sets hp to the maximum.
		if(targetGeneral.health > targetGeneral.maxHealth || targetGeneral.health < 0)
		{
			targetGeneral.health = targetGeneral.maxHealth;
		}
		//消耗资财
	    currentCity.money -= 50;
	    //显示效果文字
	    resultView.setItem(targetGeneral);
	    resultView.resultText = GameText.eventMessages[4][4];
	    Display.getDisplay(this.midlet).setCurrent(resultView);
	    stepIndex++;
	}

	public final void strikeGeneral()
	{
		//计算对方忠诚度的下降值
		int lossLoyalty = GameData.rules.rollCapture(targetGeneral, selectedGeneral);
		resultView = new ResultCanvas3(this);
		//显示效果文字
		if(lossLoyalty == 0)
		{
		    resultView.resultText = GameText.eventMessages[5][0];
		}
		else {
			selectedGeneral.loyalty -= (byte)lossLoyalty;
			// Clamps loyalty at 0 after the byte subtraction.
			if(selectedGeneral.loyalty < 0)
			{
				selectedGeneral.loyalty = 0;
			}
		    resultView.resultText = GameText.eventMessages[5][1];
		}
		resultView.setItem(targetGeneral);
		Display.getDisplay(midlet).setCurrent(resultView);
		this.stepIndex++;
	}

	/** 执行招降处理 */
	public final void reassignGeneral()
	{
		int index2, j;
		boolean jointGeneral = GameData.rules.tryRecruit(targetGeneral, selectedGeneral);
		resultView = new ResultCanvas3(this);
		if(jointGeneral == false)
		{
		    resultView.resultText = GameText.eventMessages[5][2];
		}
		else {
			//寻找到降伏武将的序号
			for(index2 = 0; index2 < targetCity.generalCount; index2++)
			{
				if((targetCity.generals[index2].id) == ((General)selectedGeneral).id)
					break;
			}
			//变更武将归属
			targetCity.generalCount--;
			for(j = index2; j < targetCity.generalCount; j++)
			{
				targetCity.generals[j] = targetCity.generals[j + 1];
			}
			currentCity.generals[currentCity.generalCount] = selectedGeneral;
			currentCity.generalCount++;
			targetCity.troops -= ((General)selectedGeneral).troops;
			currentCity.troops += ((General)selectedGeneral).troops;
			// A city left with no generals is taken out of its owner's city list and made neutral.
			if(targetCity.generalCount == 0)
			{
				Faction f = GameData.factions[GameData.rules.findIndexById(targetCity.ownerId)];
				//从势力城市列表中删除目标城市
				for(index2 = 0; index2 < f.cityCount; index2++)
				{
					if(f.cities[index2].cityId == targetCity.cityId)
						break;
				}
				f.cityCount--;
				for(j = index2; j < f.cityCount; j++)
				{
					f.cities[j] = f.cities[j + 1];
				}
				//变为在野城市
				targetCity.ownerId = (byte)0;
				targetCity.lordName = null;
				targetCity.governorId = 0;
				targetCity.governorName = null;
			}
			// An enticed governor is followed by the next general, as in AiController2.transferUnit.
			else if(targetCity.governorId == ((General)selectedGeneral).id)
			{
				targetCity.governorId = targetCity.generals[0].id;
				targetCity.governorName = targetCity.generals[0].name;
			}
		    resultView.resultText = GameText.eventMessages[5][3];
		}
		resultView.setItem(targetGeneral);
		Display.getDisplay(midlet).setCurrent(resultView);
		this.stepIndex++;
	}
	
	public final void showGeneralDetail()
	{
		PrizeCanvas prizeCanvas;
		prizeCanvas = new PrizeCanvas(this);
		prizeCanvas.setData(targetGeneral, currentCity);
		Display.getDisplay(midlet).setCurrent(prizeCanvas);
	}

    public final void showAbilityScreen()
    {
        ResultCanvas resultCanvas;
        resultCanvas = new ResultCanvas(this);
        resultCanvas.setContext(targetGeneral, currentCity);
        resultCanvas.applyReward();
        Display.getDisplay(midlet).setCurrent(resultCanvas);
    	stepIndex++;
    }

	public final void buyFood()
	{
		amount = (short)GameData.rules.rollCost(targetGeneral);
		if(amount > currentCity.money)
		{
			//减到城市的最大资财
			amount = (short)currentCity.money;
		}
		CityInfoCanvas cityInfoCanvas;
		cityInfoCanvas = new CityInfoCanvas(this);
		cityInfoCanvas.setData(amount, targetGeneral, currentCity);
		cityInfoCanvas.setPage((byte)this.actionType);
		Display.getDisplay(midlet).setCurrent(cityInfoCanvas);
	}
	
    public final void sellFood()
    {
        amount = (short)GameData.rules.rollCooldown(targetGeneral);
        if(amount > currentCity.money)
        {
            amount = (short)currentCity.money;
        }
        CityInfoCanvas cityInfoCanvas;
        cityInfoCanvas = new CityInfoCanvas(this);
        cityInfoCanvas.setData(amount, targetGeneral, currentCity);
        cityInfoCanvas.setPage(actionType);
        Display.getDisplay(midlet).setCurrent(cityInfoCanvas);
    }

    /** 显示城市状态 */
	public final void showCityStatus()
	{
	    TradeCanvas tradeCanvas;
	    tradeCanvas = new TradeCanvas(this);
	    tradeCanvas.setTarget(currentCity);
	    Display.getDisplay(midlet).setCurrent(tradeCanvas);
	}

	public final void showDiplomacy()
	{
        WeaponShopCanvas MyDialog;
        MyDialog = new WeaponShopCanvas(this);
        MyDialog.openDisasterTable(targetGeneral, currentCity);
        Display.getDisplay(midlet).setCurrent(MyDialog);
	}

    /** 显示移动界面 */
	public final void showMoveDialog()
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
			case 0:
				// Action 0 just makes the chosen target the current city and then goes to the next
				// step.
				currentCity = targetCity;
				break;
			case 1:
			case 3:
			case 9:
				relocateGeneral();
				return;
			case 5:
				recruitGeneral();
				return;
			case 7:
				transferGeneral();
				return;
			case 8:
				trainGeneral();
				return;
			case 10:
				investFarming();
				return;
			case 11:
				investCommerce();
				return;
			case 13:
				investDefense();
				return;
			case 14:
				investDevelopment();
				return;
			case 18:
				trainSkill();
				return;
			case 19:
				recruitSoldiers();
				return;
			case 20:
				strikeGeneral();
				return;
			case 21:
				reassignGeneral();
				return;
			case 22:
				showLoadingScreen();
				saveGame();
				break;
			case 23:
				showLoadingScreen();
				confirmSaveSlot();
				return;
			default:
				break;
		}
		// Only the cases that break get here; the others return, so each of them has to move
		// stepIndex on by itself.
		stepIndex++;
		runCurrentStep();
	}

	/** 按流程控制表执行当前步骤 */
	public final void runCurrentStep()
	{
		// stepIndex must stay inside the row for actionType, or this throws.
		byte step = switch_table[actionType][stepIndex];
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
				showTradeScreen();
				return;
			case 6:
				showCityInfo();
				return;
			case 7:
				startMarch();
				return;
			case 8:
				showMapView();
				return;
			case 9:
				showGameMenu();
				return;
			case 10:
				showAbilityScreen();
				return;
			case 11:
				showGeneralDetail();
				return;
			case 12:
				buyFood();
				return;
			case 13:
				sellFood();
				return;
			case 14:
				showCityStatus();
				return;
			case 15:
				showDiplomacy();
				return;
			case 16:
				showMoveDialog();
				return;
			case 17:
				showHelp();
				return;
			case 18:
				showIntro();
				return;
			case 100:
				performAction();
				break;
			default:
				break;
		}
	}

	public final void setActionType(byte actionType)
	{
		this.actionType = actionType;
		stepIndex = 0;
		runCurrentStep();
	}

	/** 查找可以进攻的相邻城市, 没有则显示提示 */
	public final void startAttack(byte actionType)
	{
		this.actionType = actionType;
		byte i;
		for(i = 0; i < currentCity.neighbourCount; i++)
		{
			City city = GameData.cities[currentCity.neighbourIds[i]];
			if(city.ownerId != faction.ownerId)
			{
				byte j;
				// A neighbour counts as attackable only if its owner is not the faction of any
				// unit entry. The loop stops at the first such neighbour.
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
			// Step 12 of row 3 is the "no city to attack" message.
			stepIndex = 12;
		}
		runCurrentStep();
	}

	public final void setTargetCity(City targetCity, int result)
	{
		// A result of 1 means cancel: every callback goes back to action 0, step 2, which is the
		// city menu.
		if(result == 1)
		{
			actionType = 0;
			stepIndex = 2;
			runCurrentStep();
			return;
		}
		this.targetCity = targetCity;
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
			// result 2 goes to step 8 of the current row.
			stepIndex = 8;
		}
		else {
			this.targetGeneral = targetGeneral;
			stepIndex++;
			if(stepIndex == 1 && actionType == 7 ||
				actionType == 20 && stepIndex == 2 ||
				actionType == 21 && stepIndex == 2)
			{
				selectedGeneral = this.targetGeneral;
			}
			else if(actionType == 3 && stepIndex == 10)
			{
				currentCity = targetCity;
				GameData.rules.setLeader(faction, currentCity, targetGeneral);
			}
			targetGeneral.selected = false;
		}
		runCurrentStep();
	}

	public final void setGeneralList(General[] generals, byte generalCount, int result, City currentCity)
	{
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
				// Any other result is stored as saveSlot, so that path is shared with slot choice.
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
		// 10 is taken as the most generals a city can hold.
		if(currentCity.generalCount == 10)
		{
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
		// If the city's soldiers field already equals its owner id, the action shows a message and
		// stops at step 2 without running the flow.
		if(currentCity.ownerId == currentCity.governorId)
		{
			resultView = new ResultCanvas3(this);
			resultView.resultText = GameText.eventMessages[2][4];
			resultView.setItem(GameData.generals[currentCity.ownerId]);
			Display.getDisplay(midlet).setCurrent(resultView);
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
		if(actionType == 10 && currentCity.agriculture == 999)
		{
			resultView.resultText = GameText.eventMessages[3][2];
			resultView.setItem(GameData.generals[currentCity.governorId]);
			Display.getDisplay(midlet).setCurrent(resultView);
			stepIndex = 4;
			return;
		}
		if(actionType == 11 && currentCity.commerce == 999)
		{
			resultView.resultText = GameText.eventMessages[3][5];
			resultView.setItem(GameData.generals[currentCity.governorId]);
			Display.getDisplay(midlet).setCurrent(resultView);
			stepIndex = 4;
			return;
		}
		if(actionType == 13 && currentCity.disasterPrevention == 99)
		{
			resultView.resultText = GameText.eventMessages[3][6];
			resultView.setItem(GameData.generals[currentCity.governorId]);
			Display.getDisplay(midlet).setCurrent(resultView);
			stepIndex = 4;
			return;
		}
		if(actionType == 14 && currentCity.population == 990000)
		{
			resultView.resultText = GameText.eventMessages[3][7];
			resultView.setItem(GameData.generals[currentCity.governorId]);
			Display.getDisplay(midlet).setCurrent(resultView);
			stepIndex = 4;
			return;
		}
		if(currentCity.money == 0)
		{
			resultView.resultText = "资财不足";
			resultView.setItem(currentCity.generals[0]);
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
		// educationLevel is a bit set of buildings: 1 is weapon shop, 2 is school, 4 is hospital
		// and 8 is grain shop.
		if((currentCity.facilities & 4) != 4)
		{
			resultView.resultText = "本城无医院,无法治疗武将";
			resultView.setItem(currentCity.generals[0]);
			Display.getDisplay(midlet).setCurrent(resultView);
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
			resultView.setItem(currentCity.generals[0]);
			Display.getDisplay(midlet).setCurrent(resultView);
			stepIndex = 3;
			return;
		}
		runCurrentStep();
	}

	public final void startEnlist(byte actionType)
	{
		this.actionType = actionType;
		if(currentCity.generalCount == 10)
		{
			resultView = new ResultCanvas3(this);
			resultView.resultText = "本城置吏已足!";
			resultView.setItem(GameData.generals[currentCity.governorId]);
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
		for(byte i = 1; i <= 7; i++)
		{
			if(GameData.factions[i].factionId > 0 && GameData.factions[i] != faction)
			{
				count++;
			}
		}
		// Ends at step 4 ("allied with all") once the unit count is at least the number of other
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
			for(i = 0; i < currentCity.generalCount; i++)
			{
				if(currentCity.generals[i].intellect < 80)
				{
					stepIndex = 0;
					break;
				}
			}
			// The loop found no general with training under 80, so the flow goes to step 4 ("all
			// talented").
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
		runCurrentStep();
	}

	public final void setAmounts(short amount, short troopAmount, byte mode, int result)
	{
		if(result == 1)
		{
			actionType = 0;
			stepIndex = 2;
		}
		else {
			this.amount = amount;
			this.troopAmount = troopAmount;
			if(result == 0)
			{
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
		stepIndex++;
		// Keeps only the low 4 bits of each of the 32x19 tiles, clearing the battle bits from the
		// map.
		for(byte col = 0; col < 32; col++)
		{
			for(byte row = 0; row < 19; row++)
			{
				TileGrid.grid[row][col] &= 0xf;
			}
		}
		ImageBank.releaseFieldImages();
		dynamicCanvas3 = null;
		ImageBank.loadBattleImages();
		// end_type picks the follow-up after battle: 1 processes a faction, 2 goes to step 8 to
		// choose a new home city, 3 uses one move and asks the main thread to exit.
		if(end_type == 1)
		{
			GameData.rules.selectTarget(selectedFaction.factionId);
			end_type = 0;
		}
		else if(end_type == 2)
		{
			cityView.showLordDeath(faction);
			end_type = 0;
			stepIndex = 8;
		}
		else if(end_type == 3)
		{
			moveCount = 1;
			end_type = 0;
			gameMain.exitRequested = true;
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
			this.amount = amount;
			stepIndex++;
		}
		runCurrentStep();
	}

	public final void setStepByReach(int result)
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

	public final void handleCommandChoice(int result)
	{
		resultView = new ResultCanvas3(this);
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
				resultView.setItem(currentCity.generals[0]);
				Display.getDisplay(midlet).setCurrent(resultView);
				stepIndex = 5;
				return;
			case 3:
				resultView.resultText = "启禀主公,属下无法使用此武器";
				resultView.setItem(targetGeneral);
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

	public final void setPendingChoice(int slot)
	{
		// Slot 5 is the cancel choice on the save screen.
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
		targetCity = currentCity;
		cityView.selectCity(currentCity);
		mapView = new MapCanvas(this, midlet);
		mapView.setCities(currentCity, targetCity);
		mapView.setMode(actionType);
		Display.getDisplay(midlet).setCurrent(mapView);
		mapView.repaint();
		// Resets the action state after the map is shown, so the map gets the previous actionType
		// as its mode.
		actionType = 0;
		stepIndex = 0;
	}

	public final void repaintCityView()
	{
		cityView.repaint();
		cityView.serviceRepaints();
	}

}
