/*
 * Static tables for pet species and their evolution forms. NAMES and CARE are indexed by root
 * species, and ROUTES[species][branch][stage] gives a form id. IDS, LEVELS and FORM_NAMES are
 * parallel arrays that index() looks up by form id. The legacy species has no route table and
 * resolves to one fixed form. Lookups of unknown ids throw rather than fall back to a default.
 */
package tw.galdanex.ro.walk;

public final class PetCatalog {
  /**
   * One name per routed root species, indices 0 to 8; LEGACY lies outside this array.
   */
  public static final String[] NAMES = {"\u6ce2\u5229","\u5c0f\u96de","\u7fa4\u8449\u8c93","\u6c99\u6f20\u5e7c\u72fc","\u7562\u5e1d\u7279\u98db\u9f8d","\u5927\u8173\u718a","\u6a39\u7cbe","\u679c\u6a39\u9f9c","\u936c\u5f62\u87f2"};
  /**
   * LEGACY equals the number of routed species, one past the last index of NAMES, CARE and ROUTES.
   */
  public static final int LEGACY = 9;
  /**
   * Maps each root species to its care index. The value 1 never appears here because rootForCare
   * reserves it for LEGACY; e.g. root 1 has care 2, and rootForCare(2) returns 1.
   */
  public static final int[] CARE = {0,2,3,4,5,6,7,8,9};
  /**
   * Matches the lengths of NAMES, CARE and ROUTES.
   */
  public static final int COUNT = 9;
  /**
   * Two branch names per species, in the same order as the branches in ROUTES.
   */
  public static final String[][] ROUTE_NAMES = {{"\u5929\u4f7f\u7cfb","\u9ec3\u91d1\u7cfb"},{"\u70c8\u7130\u98db\u9ce5\u7cfb","\u5e7b\u7378\u98db\u9ce5\u7cfb"},{"\u731b\u864e\u7cfb","\u6708\u591c\u8c93\u7cfb"},{"\u96ea\u72fc\u7cfb","\u72fc\u738b\u7cfb"},{"\u98db\u9f8d\u7cfb","\u5730\u9f8d\u7cfb"},{"\u9583\u8000\u718a\u7cfb","\u5e7d\u6697\u73a9\u5076\u7cfb"},{"\u68ee\u6797\u5b88\u8b77\u7cfb","\u5e7d\u6797\u7cfb"},{"\u70c8\u7130\u5c07\u8ecd\u7cfb","\u5e7b\u5f71\u5c07\u8ecd\u7cfb"},{"\u7532\u6bbc\u5973\u738b\u7cfb","\u9ec3\u91d1\u5973\u738b\u7cfb"}};
  /**
   * Each species has two branches of four stage form ids, and both branches start from the same
   * stage-0 form. Every id here appears in IDS, so index() can resolve it.
   */
  public static final int[][][] ROUTES = {{{1002,1031,1090,1096},{1002,1113,2248,3505}},{{1049,1019,1369,1833},{1049,2073,2153,1259}},{{1586,1415,2072,3426},{1586,1261,2208,3758}},{{1107,1013,1515,1252},{1107,1013,1106,1785}},{{1156,1384,1713,1719},{1156,1155,1717,2131}},{{1060,1381,1306,20260},{1060,1417,1622,2995}},{{1010,1033,1497,2019},{1010,1033,1503,2987}},{{1314,1316,1318,1312},{1314,1319,1315,3804}},{{1128,1494,1194,2087},{1128,2083,2086,2165}}};
  /**
   * Sorted ascending, but index() scans linearly, so the order does not affect lookup. Position i
   * pairs with LEVELS[i] and FORM_NAMES[i], and the list also holds the legacy form 1063.
   */
  public static final int[] IDS = {1002,1010,1013,1019,1031,1033,1049,1060,1063,1090,1096,1106,1107,1113,1128,1155,1156,1194,1252,1259,1261,1306,1312,1314,1315,1316,1318,1319,1369,1381,1384,1415,1417,1494,1497,1503,1515,1586,1622,1713,1717,1719,1785,1833,2019,2072,2073,2083,2086,2087,2131,2153,2165,2208,2248,2987,2995,3426,3505,3758,3804,20260};
  /**
   * Parallel to IDS by position.
   */
  public static final int[] LEVELS = {1,8,45,25,30,34,9,29,3,42,77,103,14,2,32,86,79,107,98,105,70,118,110,90,100,92,98,94,75,66,105,68,90,55,72,105,94,64,91,130,126,135,113,135,144,71,70,130,139,140,135,84,140,95,15,148,148,101,25,118,165,160};
  /**
   * Parallel to IDS by position.
   */
  public static final String[] FORM_NAMES = {"\u6ce2\u5229","\u6a39\u7cbe","\u72fc","\u5927\u5634\u9ce5","\u6ce2\u6ce2\u5229","\u9577\u8001\u6a39\u7cbe","\u5c0f\u96de","\u5927\u8173\u718a","\u760b\u5154","\u6ce2\u5229\u4e4b\u738b","\u5929\u4f7f\u6ce2\u5229","\u6c99\u6f20\u4e4b\u72fc","\u6c99\u6f20\u5e7c\u72fc","\u571f\u6ce2\u5229","\u936c\u5f62\u87f2","\u7562\u5e1d\u7279\u5730\u9f8d","\u7562\u5e1d\u7279\u98db\u9f8d","\u6372\u7532\u87f2","\u5361\u5d19","\u7345\u9df2\u7378","\u72c2\u66b4\u91ce\u8c93","\u72c2\u66b4\u5927\u8173\u718a","\u70cf\u9f9c\u5c07\u8ecd","\u679c\u6a39\u9f9c","\u98a8\u9748\u9f9c","\u5ca9\u77f3\u9f9c","\u706b\u7130\u9f9c","\u6c34\u9748\u9f9c","\u4e03\u5f69\u5927\u5634\u9ce5","\u66b4\u71c4\u91ce\u718a","\u4e03\u5f69\u98db\u9f8d","\u5c0f\u82b1\u8c79","\u62c9\u93c8\u718a","\u5de8\u8c61\u7532\u87f2","\u6a5f\u6728\u4eba","\u9b3c\u5a03\u6a39","\u5361\u5d19\u5bf6\u5bf6","\u7fa4\u8449\u8c93","\u73a9\u5076\u718a","\u4fc4\u5e0c\u6258\u65af","\u7da0\u8c9d\u52d2\u65af","\u8fea\u5854\u52d2\u6cf0\u6664\u52d2\u65af","\u963f\u7279\u7f85\u65af","\u706b\u9ce5","\u53e4\u6a39","\u7f8e\u6d32\u864e","\u5de8\u5634\u9ce5","\u7368\u89d2\u7532\u87f2","\u5c16\u89d2\u7532\u87f2","\u5973\u738b\u7532\u87f2","\u5931\u843d\u4e4b\u9f8d","\u5929\u5802\u9ce5","\u5973\u738b\u7532\u87f2\uff08\u91d1\u8272\uff09","\u91ce\u8c93\u9a0e\u58eb","\u91d1\u6ce2\u5229","\u88dd\u98fe\u90aa\u60e1\u6a39","\u88ab\u907a\u68c4\u7684\u6cf0\u8fea\u718a","\u864e\u738b","\u5de8\u5927\u86cb\u9ec3\u6ce2\u5229","\u61a4\u6012\u6708\u591c\u8c93","\u5147\u9f9c\u5c07\u8ecd","\u9583\u4eae\u6cf0\u8fea\u718a"};
  // Care index 1 belongs to the legacy species; the others map back to their root through CARE.
  public static int rootForCare(int care){ if(care==1)return LEGACY; for(int root=0;root<LEGACY;root++)if(CARE[root]==care)return root; return -1; }
  /**
   * Linear search; an id not in IDS throws IllegalArgumentException, which level() and name() pass
   * on.
   */
  public static int index(int id){for(int i=0;i<IDS.length;i++)if(IDS[i]==id)return i;throw new IllegalArgumentException("Unknown form");}
  public static int level(int id){return LEVELS[index(id)];}
  public static String name(int id){return FORM_NAMES[index(id)];}
  /**
   * LEGACY ignores branch and stage and always yields 1063. Other species index ROUTES directly,
   * so the branch must be 0 or 1 and the stage 0 to 3, or an ArrayIndexOutOfBoundsException
   * follows.
   */
  public static int form(int species,int branch,int stage){return species==LEGACY?1063:ROUTES[species][branch][stage];}
  /**
   * Size multiplier per stage 0 to 3, taken from an array built on each call; any other stage
   * throws.
   */
  public static float growth(int stage){return new float[]{1f,1.3f,1.7f,2.2f}[stage];}
  public static final int[] STARTERS={0,1,2};
}
