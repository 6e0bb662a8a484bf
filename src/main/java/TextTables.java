/**
 * Constant tables shared by implementing classes: mode, level and role names, record store names,
 * and background image resource paths.
 */
public interface TextTables {
	String[] modeNames = { "能量模式", "时间模式" };
	String[] levelNames = { "入门", "挑战", "专家" };
	String[] recordStoreNames = { "score", "settings" };
	String[] roleNames = { "容易", "小孩", "学生", "学生", "主人", "医生", "教授",
			"骑士", "王后", "国王", "天使", "上帝" };
	
	String[] backgroundPaths = { "/BG_00.png", "/BG_01.png", "/BG_02.png",
			"/BG_03.png", "/BG_04.png", "/BG_05.png", "/BG_06.png",
			"/BG_07.png" };
}
