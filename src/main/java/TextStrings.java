/**
 * Holds the user-facing text as public static Strings: menu labels, help and control texts,
 * credits, battle messages, story paragraphs, dialogue lines and character names. It also holds
 * the short strings used as record keys and values. The fields are not final, so any code can
 * reassign one at run time and every later reader sees the new value. Several fields carry
 * identical text under different names, and each is a separate field, so changing one leaves its
 * twins as they were.
 */
public final class TextStrings {

    public static String strPressAnyKey = "Press any key to start";

    public static String strLoading = "loading...";

    public static String strLost = "You lost!";
    public static String strCongratulations = "Congratulations!";

    public static String strWon = "You won!";
    public static String strYes = "Yes";

    /**
     * These two fields form one sentence only when shown together in this order.
     */
    public static String strRecordWillBe = "Record will be";

    public static String strDeletedContinue = "deleted. Continue?";

    public static String strConfirmQuit = "Are you sure to quit?";

    public static String strGameIntro = "Game Intro";

    /**
     * One unbroken paragraph; to fit the screen it has to be split by width, for example with
     * TextRenderer.wrapText.
     */
    public static String strIntroStory = "Icegemond General-in-chief Xiuluo was plotting a rebellion and framed up Huanmie, governor of Youming city. For the peace of Icegemond, Tiankong city's governor Guangming went to Youming and found out the truth.";
    public static String strControls = "Controls";

    /**
     * The three control lines carry their numbering inside the text, so reordering or removing one
     * means editing the numbers in the others.
     */
    public static String strControlsNav = "1. Navigation key and number keys 2, 4, 6, 8: choose";

    public static String strControlsConfirm = "2.Left soft key and number key 5: confirm.";

    public static String strControlsReturn = "3.Right soft hey: return.";

    public static String strTitle = "Blade Knight Tactics Two Cities";

    public static String strDeveloper = "Developed and published by samplegames - 100% game juice";

    /**
     * Ends with a space so a version string, such as the one from Main.getVersion, can be appended
     * directly.
     */
    public static String strVersionPrefix = "Version ";

    public static String strWebsite = "Website:";

    /**
     * Joined in this order, strWebsiteHost and strComSuffix give the same text as strMoreGamesUrl.
     */
    public static String strWebsiteHost = "www.samplegames";

    public static String strComSuffix = ".example";

    public static String strCopyright = "(c) 2007 samplegames ltd.";

    public static String strCredits = "Credits";

    /**
     * Each role label ends with a colon and is declared just before its name fields; a role
     * credited to two names has one field per name.
     */
    public static String strProducer = "Producer:";

    public static String strProducerName = "ALPHA";

    public static String strProducerName2 = "Bravo";

    public static String strDirector = "Director:";

    public static String strDirectorName = "M.N.P";

    public static String strArt = "Art:";

    public static String strArtistName = "ALPHA";

    public static String strMusic = "Music:";

    public static String strMusicianName = "OSCAR";

    public static String strProgramming = "Programming:";

    public static String strProgrammerName = "DELTA";

    public static String strProgrammerName2 = "ECHO";

    public static String strProgrammerName3 = "R.S";

    public static String strProgrammerName4 = "zLo";

    public static String strTesting = "Testing:";

    public static String strTesterName = "Sierra";
    public static String strMoreGames = "More fun games";

    public static String strMoreGamesUrl = "www.samplegames.example";

    public static String strNewGame = "New Game";
    public static String strResume = "Resume";

    public static String strHelp = "Help";
    public static String strSettings = "Settings";

    public static String strAbout = "About";
    public static String strExit = "Exit";

    /**
     * In-game menu labels; Resume, Help and Settings repeat the main-menu texts in separate
     * fields, so a wording change has to be made in both.
     */
    public static String strMenuResume = "Resume";
    public static String strMenuHelp = "Help";

    public static String strMenuSettings = "Settings";
    public static String strQuit = "Quit";

    /**
     * Ends with " : " so a mode name such as strMode1 can follow it.
     */
    public static String strControlsLabel = "Controls : ";
    public static String strMode1 = "Mode1";

    public static String strMode2 = "Mode2";
    /**
     * Each direction label is declared before two key digits; the Alt fields repeat digits already
     * held by other fields.
     */
    public static String strUpLeft = "Up Left:";
    public static String strKey2 = "2";
    public static String strKey4 = "4";
    public static String strUpRight = "Up Right:";
    public static String strKey6 = "6";
    public static String strKey2Alt = "2";
    public static String strDownLeft = "Down Left:";
    public static String strKey4Alt = "4";
    public static String strKey8 = "8";
    public static String strDownRight = "Down Right:";
    public static String strKey8Alt = "8";
    public static String strKey6Alt = "6";
    /**
     * A rec string can serve as a SaveStore key because it has no colon; SaveStore splits each
     * record at its first two colons, so a key containing one would be read back wrongly.
     */
    public static String recCtrlKey = "ctrl";

    public static String recValueKey = "value";
    /**
     * As strings, strZero and strOne can be stored through SaveStore and read back by getInt as 0
     * and 1.
     */
    public static String strZero = "0";
    public static String strOne = "1";

    public static String strLevelUp = "Level up!";
    public static String strMenu = "Menu";
    public static String strHp = "HP:";
    public static String strAttack = "Attack:";

    public static String strMp = "MP:";
    public static String strLevel = "Level:";
    /**
     * Many messages exist two or three times under suffixed names (Alt, B, C) with identical text;
     * each copy is a separate field.
     */
    public static String strNotEnoughMp = "Not enough MP!";
    public static String strNotEnoughMpAlt = "Not enough MP!";
    public static String strCannotAttack = "You can not attack.";
    public static String strCannotMove = "You can not move.";
    public static String strCannotMoveAlt = "You can not move.";
    public static String strTrapMade = "Trap made.";
    public static String strCannotTrap = "You can not make a trap.";
    public static String strCannotTrapAlt = "You can not make a trap.";
    public static String strStunning = "stunning";
    /**
     * The command labels Action, Rest, Stop and Return each appear in two fields.
     */
    public static String strActionA = "Action";
    public static String strRest = "Rest";
    public static String strStop = "Stop";
    public static String strMove = "Move";
    public static String strActionB = "Action";
    public static String strRestB = "Rest";
    public static String strStopB = "Stop";
    public static String strReturn = "Return";
    public static String strAttackCmd = "Attack";
    public static String strTrap = "Trap";
    public static String strPet = "Pet";
    public static String strReturnB = "Return";
    public static String strCannotAttackB = "You can not attack.";
    public static String strCannotAttackC = "You can not attack.";
    public static String strNoEnemy = "There's no enemy in the attack zone.";
    public static String strNoEnemyB = "There's no enemy in the attack zone.";
    public static String strThanks = "Thank you for your support.";

    public static String strComingSoon = "Blade Knight series is coming soon.";

    public static String strMoreGamesB = "More fun games";

    public static String strMoreGamesUrlB = "www.samplegames.example";
    /**
     * Every dlg line starts with a colon that is part of the value, so drawing the field alone
     * shows the colon first; none of them names its speaker.
     */
    public static String dlgCityFate = ":What happened to the city of Youming!";
    public static String dlgWorriedBrother = ":I'm worried about my brother ...";
    public static String dlgSomeone = ":There seemed to be someone ...";
    public static String dlgLookSee = ":Let's have a look.";
    public static String dlgDontRun = ":Don't run! Stay where you are!";

    public static String dlgNotAfraid = ":Don't think I'm afraid of you!";
    public static String dlgAskSomething = ":Don't be afraid. I only wanna ask you something.";
    public static String dlgNoWay = ":No way!";
    public static String dlgScary = ":This is scary. My brother won't become one of them ...";
    public static String dlgYouAre = ":You are ...";
    public static String dlgYouAreHuanmie = ":You are Huanmie!";
    public static String dlgWhatHappenedYou = ":What happened to you!";

    public static String dlgHumans = ":Humans! Haha!";
    public static String dlgLunch = ":Lunch! Haha!";
    public static String dlgHeyGuangming = ":Hey, it's Guangming!";
    public static String dlgHaha = ":HAHAHA!";
    public static String dlgFriendsNearby = ":My friends are close by ...";
    public static String dlgLeaveAlive = ":You won't leave here alive!";
    public static String dlgMakeYouTalk = ":Then I'll make you talk!";
    public static String dlgSomethingMoves = ":Something is moving over there!";
    public static String dlgStayBehind = ":Stay behind me, Qingyi.";
    public static String dlgWakeUp = ":Huanmie, wake up! It's me!";
    public static String strYourTurn = "Your turn!";
    public static String strEnemyTurn = "Enemy's turn!";
    /**
     * Several rec and number strings below repeat earlier values under new names (recCtrlB,
     * recValueB, strZeroB, strOneB and more); equal text matches as the same Hashtable key
     * although the fields differ.
     */
    public static String recRms = "rms";
    public static String recRecord = "record";
    public static String strZeroB = "0";
    public static String recVibra = "vibra";
    public static String recClose = "close";
    public static String strOneB = "1";
    public static String recCtrlB = "ctrl";
    public static String recValueB = "value";
    public static String strOneC = "1";
    /**
     * A second unbroken paragraph, needing the same width-based wrapping as strIntroStory.
     */
    public static String strStoryOld = "After years of war, Wuji finally unified Icegemond. But some defeated countries seized the opportunities to rebel. Icegemond were thrown into chaos again.";
    public static String recRmsB = "rms";
    public static String recRecordB = "record";
    public static String strZeroC = "0";
    public static String recPlan = "plan";
    public static String recRmsC = "rms";
    public static String recPlanB = "plan";
    /**
     * Character names carry no colon, unlike the dlg lines.
     */
    public static String nameGuangming = "Guangming";
    public static String nameNukui = "Nukui";
    public static String nameQingyi = "Qingyi";
    public static String nameSkeleton = "Skeleton";
    public static String nameHuanmie = "Huanmie";
    public static String nameBigYaksha = "Big Yaksha";

    public static String strGetMoreGames = "Get More Games";

}
