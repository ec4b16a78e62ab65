// libmjkeyboard: the decoder behind org.dravadex.android.Native. It reads the catalog (words.tsv:
// word, pinyin, wubi 86 code, hint, then choice text and hint pairs, in rank order), keeps one
// composing session keyed on the pinyin or the wubi column, and learns from picks (learned.tsv in
// the state directory). All calls come from one thread.
#include <jni.h>
#include <sys/stat.h>
#include <algorithm>
#include <cstdio>
#include <fstream>
#include <map>
#include <sstream>
#include <string>
#include <vector>

namespace {

struct Word {
  std::string text, pinyin, wubi, hint;
  std::vector<std::pair<std::string, std::string>> choices;
};

struct Row {
  std::string word, hint;
  const Word* entry;  // null for a cover row
  size_t span;        // letters of r that the row takes
};

struct Selection {
  std::string text, letters;
  const Word* pick;
  std::vector<const Word*> ahead;  // rows shown before the pick on its page
};

const size_t kPageSize = 6;

bool opened = false, active = false, wubi = false, learn = false;
std::string statePath;
std::vector<Word> words;
std::map<std::string, std::vector<const Word*>> byKey;  // in rank order
std::map<std::string, int> counts;                      // learned, by word text
std::vector<Selection> selections;
std::vector<Selection> picks;  // of the pending text, awaiting ack or discard
std::string r, pending;
bool hasPending = false;
long long revision = 0;
size_t page = 0;
int mask = 0;
std::vector<Row> rows;
std::vector<const Word*> covered;  // best cover of r, kept by changed()

const std::string& keyOf(const Word& w) { return wubi ? w.wubi : w.pinyin; }
long rank(const Word* w) { return w - words.data(); }
int count(const Word* w) { return learn ? counts[w->text] : 0; }

std::vector<std::string> split(const std::string& line) {
  std::vector<std::string> out;
  std::stringstream in(line);
  for (std::string field; std::getline(in, field, '\t');) out.push_back(field);
  return out;
}

// The cover of text by catalog keys with the fewest words, then the best ranks; empty if none.
std::vector<const Word*> cover(const std::string& text) {
  struct Step { size_t words = 0; long ranks = 0; size_t from = 0; const Word* word = nullptr; bool reached = false; };
  std::vector<Step> best(text.size() + 1);
  best[0].reached = true;
  for (size_t i = 0; i < text.size(); i++) {
    if (!best[i].reached) continue;
    for (size_t n = 1; i + n <= text.size(); n++) {
      auto found = byKey.find(text.substr(i, n));
      if (found == byKey.end()) continue;
      const Word* w = found->second.front();
      Step next{best[i].words + 1, best[i].ranks + rank(w), i, w, true};
      Step& at = best[i + n];
      if (!at.reached || next.words < at.words || (next.words == at.words && next.ranks < at.ranks)) at = next;
    }
  }
  std::vector<const Word*> out;
  if (text.empty() || !best[text.size()].reached) return out;
  for (size_t at = text.size(); at > 0; at = best[at].from) out.insert(out.begin(), best[at].word);
  return out;
}

std::string join(const std::vector<const Word*>& parts) {
  std::string out;
  for (auto* w : parts) out += w->text;
  return out;
}

std::string selected() {
  std::string out;
  for (auto& s : selections) out += s.text;
  return out;
}

void sortGroup(std::vector<const Word*>& group) {
  std::stable_sort(group.begin(), group.end(), [](const Word* a, const Word* b) {
    return count(a) != count(b) ? count(a) > count(b) : rank(a) < rank(b);
  });
}

// Called after every change of the composition: rows anew, page 0.
void changed() {
  revision++;
  page = 0;
  mask = 0;
  rows.clear();
  covered = cover(r);
  if (r.empty()) return;
  std::vector<std::string> seen;
  auto add = [&](Row row) {
    if (std::find(seen.begin(), seen.end(), row.word) != seen.end()) return;
    seen.push_back(row.word);
    rows.push_back(row);
  };
  if (covered.size() >= 2) add({join(covered), "", nullptr, r.size()});
  for (size_t n = r.size(); n > 0; n--) {
    auto found = byKey.find(r.substr(0, n));
    if (found == byKey.end()) continue;
    auto group = found->second;
    sortGroup(group);
    for (auto* w : group) add({w->text, w->hint, w, n});
  }
  std::vector<const Word*> longer;
  for (auto it = byKey.lower_bound(r); it != byKey.end() && it->first.compare(0, r.size(), r) == 0; ++it)
    if (it->first.size() > r.size()) longer.insert(longer.end(), it->second.begin(), it->second.end());
  sortGroup(longer);
  for (auto* w : longer) add({w->text, w->hint, w, r.size()});
}

void clearComposition() {
  selections.clear();
  r.clear();
  changed();
}

// Ends the composition with text pending; the picks made in it wait for ack or discard.
void finish(const std::string& text) {
  pending = text;
  hasPending = true;
  picks = selections;
  clearComposition();
}

std::string source() {
  if (r.empty()) return selected();
  return covered.empty() ? "" : selected() + join(covered);
}

void save() {
  mkdir(statePath.c_str(), 0700);
  std::string path = statePath + "/learned.tsv", temp = path + ".tmp";
  {
    std::ofstream out(temp);
    for (auto& [text, n] : counts) if (n > 0) out << text << '\t' << n << '\n';
  }
  std::rename(temp.c_str(), path.c_str());
}

std::string str(JNIEnv* env, jbyteArray bytes) {
  std::string out(env->GetArrayLength(bytes), '\0');
  env->GetByteArrayRegion(bytes, 0, out.size(), reinterpret_cast<jbyte*>(&out[0]));
  return out;
}

jbyteArray bytes(JNIEnv* env, const std::string& text) {
  jbyteArray out = env->NewByteArray(text.size());
  env->SetByteArrayRegion(out, 0, text.size(), reinterpret_cast<const jbyte*>(text.data()));
  return out;
}

void stopSession() {
  active = false;
  selections.clear();
  picks.clear();
  r.clear();
  rows.clear();
  covered.clear();
  hasPending = false;
}

}  // namespace

extern "C" {

JNIEXPORT jboolean JNICALL Java_org_dravadex_android_Native_open(JNIEnv* env, jobject, jbyteArray root, jbyteArray state) {
  stopSession();
  opened = false;
  words.clear();
  byKey.clear();
  counts.clear();
  std::ifstream in(str(env, root) + "/words.tsv");
  if (!in) return false;
  for (std::string line; std::getline(in, line);) {
    auto f = split(line);
    if (f.size() < 4) continue;
    Word w{f[0], f[1], f[2], f[3], {}};
    for (size_t i = 4; i + 1 < f.size(); i += 2) w.choices.emplace_back(f[i], f[i + 1]);
    words.push_back(w);
  }
  if (words.empty()) return false;
  statePath = str(env, state);
  std::ifstream learned(statePath + "/learned.tsv");
  for (std::string line; std::getline(learned, line);) {
    auto f = split(line);
    if (f.size() == 2) counts[f[0]] = std::stoi(f[1]);
  }
  opened = true;
  return true;
}

JNIEXPORT void JNICALL Java_org_dravadex_android_Native_close(JNIEnv*, jobject) {
  stopSession();
  opened = false;
  words.clear();
  byKey.clear();
}

JNIEXPORT jboolean JNICALL Java_org_dravadex_android_Native_start(JNIEnv*, jobject, jboolean useWubi, jboolean useLearn) {
  if (!opened) return false;
  stopSession();
  wubi = useWubi;
  learn = useLearn;
  byKey.clear();
  for (auto& w : words) if (!keyOf(w).empty()) byKey[keyOf(w)].push_back(&w);
  active = true;
  clearComposition();
  return true;
}

JNIEXPORT void JNICALL Java_org_dravadex_android_Native_stop(JNIEnv*, jobject) { stopSession(); }

JNIEXPORT jboolean JNICALL Java_org_dravadex_android_Native_key(JNIEnv*, jobject, jint code) {
  if (!active) return false;
  if (code >= 'a' && code <= 'z') {
    r += static_cast<char>(code);
  } else if (code == 0xFF08) {
    if (!r.empty()) {
      r.pop_back();
    } else if (!selections.empty()) {
      r = selections.back().letters;
      selections.pop_back();
    } else {
      return false;
    }
  } else if (code == ',' || code == '.') {
    std::string text = source();
    if (text.empty()) text = selected() + r;
    finish(text + (code == ',' ? "，" : "。"));
    return true;
  } else {
    return false;
  }
  changed();
  return true;
}

JNIEXPORT jboolean JNICALL Java_org_dravadex_android_Native_turn(JNIEnv*, jobject, jboolean backwards) {
  if (!active) return false;
  if (backwards ? page == 0 : (page + 1) * kPageSize >= rows.size()) return false;
  page += backwards ? -1 : 1;
  revision++;
  mask = 0;
  return true;
}

JNIEXPORT jboolean JNICALL Java_org_dravadex_android_Native_select(JNIEnv* env, jobject, jlong rev, jint row, jint variant, jbyteArray identity) {
  size_t index = page * kPageSize + row;
  if (!active || rev != revision || row < 0 || row >= static_cast<jint>(kPageSize) || index >= rows.size()) return false;
  const Row& chosen = rows[index];
  if (chosen.word != str(env, identity)) return false;
  if (variant >= 0 && (!chosen.entry || variant >= static_cast<jint>(chosen.entry->choices.size()))) return false;
  Selection s{variant < 0 ? chosen.word : chosen.entry->choices[variant].first, r.substr(0, chosen.span), chosen.entry, {}};
  for (jint j = 0; j < row; j++)
    if ((mask >> j & 1) && rows[page * kPageSize + j].entry) s.ahead.push_back(rows[page * kPageSize + j].entry);
  selections.push_back(s);
  r.erase(0, chosen.span);
  if (r.empty()) finish(selected()); else changed();
  return true;
}

JNIEXPORT void JNICALL Java_org_dravadex_android_Native_visible(JNIEnv*, jobject, jlong rev, jint bits) {
  if (rev == revision) mask = bits;
}

JNIEXPORT void JNICALL Java_org_dravadex_android_Native_cancel(JNIEnv*, jobject) {
  picks.clear();
  hasPending = false;
  clearComposition();
}

JNIEXPORT jboolean JNICALL Java_org_dravadex_android_Native_commit(JNIEnv*, jobject) {
  if (!active || (r.empty() && selections.empty())) return false;
  finish(selected() + r);
  return true;
}

JNIEXPORT jboolean JNICALL Java_org_dravadex_android_Native_ack(JNIEnv*, jobject) {
  if (!hasPending) return false;
  if (learn) {
    std::vector<const Word*> picked;
    for (auto& s : picks) if (s.pick) picked.push_back(s.pick);
    for (auto* w : picked) counts[w->text]++;
    for (auto& s : picks)
      for (auto* w : s.ahead)
        if (std::find(picked.begin(), picked.end(), w) == picked.end()) counts[w->text] = std::max(0, counts[w->text] - 1);
    save();
  }
  hasPending = false;
  picks.clear();
  return true;
}

JNIEXPORT jbyteArray JNICALL Java_org_dravadex_android_Native_pending(JNIEnv* env, jobject) {
  return hasPending ? bytes(env, pending) : nullptr;
}

JNIEXPORT void JNICALL Java_org_dravadex_android_Native_discard(JNIEnv*, jobject) {
  hasPending = false;
  picks.clear();
}

JNIEXPORT jobjectArray JNICALL Java_org_dravadex_android_Native_snapshot(JNIEnv* env, jobject) {
  if (!active) return nullptr;
  std::vector<std::string> fields{std::to_string(revision), selected() + r, source(), std::to_string(page),
                                  (page + 1) * kPageSize >= rows.size() ? "1" : "0", "0"};
  for (size_t i = page * kPageSize; i < rows.size() && i < (page + 1) * kPageSize; i++) {
    const Row& row = rows[i];
    fields.push_back(row.word);
    fields.push_back(row.hint);
    fields.push_back(std::to_string(row.entry ? row.entry->choices.size() : 0));
    if (row.entry)
      for (auto& [text, hint] : row.entry->choices) {
        fields.push_back(text);
        fields.push_back(hint);
      }
  }
  jobjectArray out = env->NewObjectArray(fields.size(), env->FindClass("[B"), nullptr);
  for (size_t i = 0; i < fields.size(); i++) {
    jbyteArray field = bytes(env, fields[i]);
    env->SetObjectArrayElement(out, i, field);
    env->DeleteLocalRef(field);
  }
  return out;
}

}  // extern "C"
