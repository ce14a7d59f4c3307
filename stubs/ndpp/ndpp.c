/*
 * Stand-in for libndpp, the native library behind com.selreto.NDPP: a small working replacement
 * with a package format of its own (not the original format). Written from the Java callers in
 * src/main/java/com/selreto/NDPP (NDP.java, NdpIn.java, NdpOut.java, NdpValues.java) only.
 *
 * Package layout (all integers little-endian):
 *   0  "NDPSTUB1"         8   magic
 *   8  sig, comp, enc, 0  4   SignatureType / DataCompressionType / EncryptionType ordinals
 *  12  product, app       8   u32 each
 *  20  meta_len           4   u32
 *  24  payload_len        8   u64
 *  32  kdf_iter           4   u32 PBKDF2-HMAC-SHA256 iterations (0 when not encrypted)
 *  36  salt[16] iv[12] tag[16] check[16]   AES-256-GCM parameters (zero when not encrypted)
 *  96  metadata (meta_len bytes, modified UTF-8), payload (payload_len bytes), digest
 * Payload = file data, XZ-compressed if comp == XZ, then AES-256-GCM encrypted if enc == NCRYPT
 * (key = PBKDF2(password, salt)[0..32), check = [32..48) lets a wrong password be told apart;
 * AAD = header bytes 0..24 + metadata). Digest = SHA-256/384/512 of everything before it, absent
 * for signature type NONE. Signature type SIGN (4) is not supported: the Java side has no key API.
 *
 * Build: gcc -shared -fPIC -O2 -I$JDK/include -I$JDK/include/linux ndpp.c -o libndpp.so -lcrypto -llzma
 */
#include <jni.h>
#include <lzma.h>
#include <openssl/crypto.h>
#include <openssl/evp.h>
#include <openssl/rand.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define NSLOTS 100          /* NdpValues.NDP_JNI_SLOTS */
#define SLOTS_FULL (-1)     /* NdpValues.NDP_JNI_SLOTS_FULL */
#define CREATE_ERROR (-2)   /* NdpValues.NDP_JNI_CREATE_ERROR */
#define HDR 96
#define CHUNK 16384
#define KDF_ITER 100000
static const char MAGIC[8] = {'N', 'D', 'P', 'S', 'T', 'U', 'B', '1'};
static const int HASHLEN[4] = {0, 32, 48, 64};

typedef struct {
    uint8_t sig, comp, enc;
    uint32_t product, app, meta_len, iter;
    uint64_t payload_len;
    uint8_t salt[16], iv[12], tag[16], check[16];
} header;

typedef struct {
    int used, loaded, key_ok;
    header h;
    char *work, *src, *data, *pw, *meta; /* src: loaded package; data: payload file to pack */
    uint8_t key[32];
} slot;

static slot slots[NSLOTS];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char last_error[512] = "";

static int err(const char *fmt, ...)
{
    va_list ap;
    pthread_mutex_lock(&lock);
    va_start(ap, fmt);
    vsnprintf(last_error, sizeof last_error, fmt, ap);
    va_end(ap);
    pthread_mutex_unlock(&lock);
    return -1;
}

static slot *get(int i)
{
    if (i < 0 || i >= NSLOTS || !slots[i].used) { err("invalid NDP slot %d", i); return NULL; }
    return &slots[i];
}

static char *jdup(JNIEnv *e, jstring s)
{
    if (!s) return NULL;
    const char *c = (*e)->GetStringUTFChars(e, s, NULL);
    char *r = c ? strdup(c) : NULL;
    if (c) (*e)->ReleaseStringUTFChars(e, s, c);
    return r;
}

/* Builds a String from (modified) UTF-8 bytes; malformed bytes become U+FFFD instead of
 * reaching NewStringUTF, which may abort on them. */
static jstring mkstr(JNIEnv *e, const char *str, size_t n)
{
    const uint8_t *s = (const uint8_t *)str;
    jchar *u = malloc((n + 1) * sizeof(jchar));
    size_t i = 0, k = 0;
    if (!u) return NULL;
    while (i < n) {
        uint32_t c = s[i];
        int m = c < 0x80 ? 0 : (c >> 5) == 6 ? 1 : (c >> 4) == 14 ? 2 : (c >> 3) == 30 ? 3 : -1;
        if (m > 0 && i + m >= n) m = -1;
        if (m > 0) {
            c &= 0x3f >> m;
            for (int j = 1; j <= m; j++) {
                if ((s[i + j] & 0xc0) != 0x80) { m = -1; break; }
                c = c << 6 | (s[i + j] & 0x3f);
            }
        }
        if (m < 0 || c > 0x10ffff) { u[k++] = 0xfffd; i++; continue; }
        if (c >= 0x10000) { c -= 0x10000; u[k++] = 0xd800 | c >> 10; u[k++] = 0xdc00 | (c & 0x3ff); }
        else u[k++] = (jchar)c;
        i += m + 1;
    }
    jstring r = (*e)->NewString(e, u, (jsize)k);
    free(u);
    return r;
}

static void put32(uint8_t *p, uint32_t v) { for (int i = 0; i < 4; i++) p[i] = v >> 8 * i; }
static void put64(uint8_t *p, uint64_t v) { for (int i = 0; i < 8; i++) p[i] = v >> 8 * i; }
static uint32_t get32(const uint8_t *p) { return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t)p[3] << 24; }
static uint64_t get64(const uint8_t *p) { return get32(p) | (uint64_t)get32(p + 4) << 32; }

static void pack(const header *h, uint8_t *b)
{
    memset(b, 0, HDR);
    memcpy(b, MAGIC, 8);
    b[8] = h->sig; b[9] = h->comp; b[10] = h->enc;
    put32(b + 12, h->product); put32(b + 16, h->app); put32(b + 20, h->meta_len);
    put64(b + 24, h->payload_len); put32(b + 32, h->iter);
    memcpy(b + 36, h->salt, 16); memcpy(b + 52, h->iv, 12);
    memcpy(b + 64, h->tag, 16); memcpy(b + 80, h->check, 16);
}

static int unpack(header *h, const uint8_t *b)
{
    if (memcmp(b, MAGIC, 8)) return err("not an NDP file");
    h->sig = b[8]; h->comp = b[9]; h->enc = b[10];
    h->product = get32(b + 12); h->app = get32(b + 16); h->meta_len = get32(b + 20);
    h->payload_len = get64(b + 24); h->iter = get32(b + 32);
    memcpy(h->salt, b + 36, 16); memcpy(h->iv, b + 52, 12);
    memcpy(h->tag, b + 64, 16); memcpy(h->check, b + 80, 16);
    if (h->sig > 3 || h->comp > 1 || h->enc > 1 || b[11] || h->payload_len >> 62) return err("bad NDP header");
    if (h->enc && (h->iter == 0 || h->iter > 10000000)) return err("bad NDP key parameters");
    return 0;
}

/* PBKDF2 gives 48 bytes: the AES key and a check value stored in the header. */
static int derive(const char *pw, const header *h, uint8_t key[32], uint8_t check[16])
{
    uint8_t out[48];
    if (!PKCS5_PBKDF2_HMAC(pw, (int)strlen(pw), h->salt, 16, (int)h->iter, EVP_sha256(), 48, out))
        return err("key derivation failed");
    memcpy(key, out, 32); memcpy(check, out + 32, 16);
    OPENSSL_cleanse(out, sizeof out);
    return 0;
}

/* ---- streaming pipeline: [xz] -> [AES-GCM] -> file (writing) or AES-GCM -> xz -> file ---- */
typedef struct stage stage;
struct stage {
    int (*put)(stage *, const uint8_t *, size_t, int fin);
    stage *next;
    lzma_stream xz;
    int done;
    EVP_CIPHER_CTX *c;
    int enc;
    uint8_t *tag;
    FILE *f;
    uint64_t n;
};

static int put_file(stage *s, const uint8_t *d, size_t n, int fin)
{
    if (n && fwrite(d, 1, n, s->f) != n) return err("write error");
    s->n += n;
    return 0;
}

static int put_xz(stage *s, const uint8_t *d, size_t n, int fin)
{
    uint8_t out[CHUNK];
    if (!n && !fin) return 0;
    s->xz.next_in = d; s->xz.avail_in = n;
    while (!s->done) {
        s->xz.next_out = out; s->xz.avail_out = sizeof out;
        lzma_ret r = lzma_code(&s->xz, fin ? LZMA_FINISH : LZMA_RUN);
        if (r == LZMA_STREAM_END) s->done = 1;
        else if (r != LZMA_OK) return err("XZ error %d (damaged data?)", (int)r);
        if (s->next->put(s->next, out, sizeof out - s->xz.avail_out, 0)) return -1;
        if (!fin && !s->xz.avail_in && s->xz.avail_out) break;
    }
    if (s->xz.avail_in) return err("data after end of XZ stream");
    return fin ? s->next->put(s->next, NULL, 0, 1) : 0;
}

static int put_cipher(stage *s, const uint8_t *d, size_t n, int fin)
{
    uint8_t out[CHUNK + 32];
    int m;
    while (n) {
        size_t k = n > CHUNK ? CHUNK : n;
        if (!EVP_CipherUpdate(s->c, out, &m, d, (int)k)) return err("cipher error");
        if (s->next->put(s->next, out, (size_t)m, 0)) return -1;
        d += k; n -= k;
    }
    if (!fin) return 0;
    if (!s->enc && !EVP_CIPHER_CTX_ctrl(s->c, EVP_CTRL_GCM_SET_TAG, 16, s->tag)) return err("cipher error");
    if (!EVP_CipherFinal_ex(s->c, out, &m)) return err("decryption failed: wrong password or damaged data");
    if (s->enc && !EVP_CIPHER_CTX_ctrl(s->c, EVP_CTRL_GCM_GET_TAG, 16, s->tag)) return err("cipher error");
    if (s->next->put(s->next, out, (size_t)m, 0)) return -1;
    return s->next->put(s->next, NULL, 0, 1);
}

/* Moves len bytes (or all until EOF when len == UINT64_MAX; in == NULL: nothing) from in to
 * out. writing: compress then encrypt; otherwise decrypt then decompress. key == NULL: no
 * encryption. */
static int pump(FILE *in, uint64_t len, FILE *out, int writing, int xz, const uint8_t *key,
                header *h, const uint8_t *aad, size_t aad_len, uint64_t *out_len)
{
    stage fs = {.put = put_file}, cs = {.put = put_cipher}, xs = {.put = put_xz}, *head = &fs;
    uint8_t buf[CHUNK];
    int rc = -1, m;
    fs.f = out;
    if (xz) {
        xs.xz = (lzma_stream)LZMA_STREAM_INIT;
        lzma_ret r = writing ? lzma_easy_encoder(&xs.xz, 6, LZMA_CHECK_CRC64)
                             : lzma_stream_decoder(&xs.xz, UINT64_MAX, 0);
        if (r != LZMA_OK) { err("XZ init error %d", (int)r); xz = 0; goto done; }
    }
    if (key) {
        cs.enc = writing; cs.tag = h->tag;
        if (!(cs.c = EVP_CIPHER_CTX_new()) ||
            !EVP_CipherInit_ex(cs.c, EVP_aes_256_gcm(), NULL, key, h->iv, writing) ||
            !EVP_CipherUpdate(cs.c, NULL, &m, aad, (int)aad_len)) { err("cipher init error"); goto done; }
    }
    /* chain the stages back to front */
    if (writing) {
        if (key) { cs.next = head; head = &cs; }
        if (xz) { xs.next = head; head = &xs; }
    } else {
        if (xz) { xs.next = head; head = &xs; }
        if (key) { cs.next = head; head = &cs; }
    }
    while (in && len) {
        size_t k = fread(buf, 1, len < CHUNK ? (size_t)len : CHUNK, in);
        if (!k) {
            if (ferror(in) || len != UINT64_MAX) { err("read error or truncated file"); goto done; }
            break;
        }
        if (head->put(head, buf, k, 0)) goto done;
        if (len != UINT64_MAX) len -= k;
    }
    if (head->put(head, NULL, 0, 1)) goto done;
    if (out_len) *out_len = fs.n;
    rc = 0;
done:
    if (xz) lzma_end(&xs.xz);
    EVP_CIPHER_CTX_free(cs.c);
    return rc;
}

/* Digest of the first len bytes of f into md; returns 0 or -1. */
static int digest(FILE *f, uint64_t len, int sig, uint8_t *md)
{
    const EVP_MD *t = sig == 1 ? EVP_sha256() : sig == 2 ? EVP_sha384() : EVP_sha512();
    EVP_MD_CTX *c = EVP_MD_CTX_new();
    uint8_t buf[CHUNK];
    int rc = -1;
    if (!c || !EVP_DigestInit_ex(c, t, NULL) || fseeko(f, 0, SEEK_SET)) { err("hash init error"); goto done; }
    while (len) {
        size_t k = fread(buf, 1, len < CHUNK ? (size_t)len : CHUNK, f);
        if (!k) { err("read error"); goto done; }
        EVP_DigestUpdate(c, buf, k);
        len -= k;
    }
    if (EVP_DigestFinal_ex(c, md, NULL)) rc = 0;
done:
    EVP_MD_CTX_free(c);
    return rc;
}

/* ---- slots ---- */
static int new_slot(void)
{
    int i;
    pthread_mutex_lock(&lock);
    for (i = 0; i < NSLOTS && slots[i].used; i++) {}
    if (i < NSLOTS) { memset(&slots[i], 0, sizeof slots[i]); slots[i].used = 1; }
    pthread_mutex_unlock(&lock);
    return i < NSLOTS ? i : (err("all %d NDP slots are in use", NSLOTS), SLOTS_FULL);
}

static void free_slot(slot *s)
{
    free(s->work); free(s->src); free(s->data); free(s->meta);
    if (s->pw) { OPENSSL_cleanse(s->pw, strlen(s->pw)); free(s->pw); }
    pthread_mutex_lock(&lock);
    OPENSSL_cleanse(s, sizeof *s); /* also clears used */
    pthread_mutex_unlock(&lock);
}

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_selreto_NDPP_NDP_##name

JNI(jint, jniCreateNewNDP)(JNIEnv *e, jclass c)
{
    return new_slot();
}

JNI(jint, jniLoadNDPFromFile)(JNIEnv *e, jclass c, jstring path)
{
    char *p = jdup(e, path);
    uint8_t b[HDR];
    header h;
    FILE *f = p ? fopen(p, "rb") : NULL;
    int i = CREATE_ERROR;
    char *meta = NULL;
    if (!f) { err("cannot open %s", p ? p : "(null)"); goto done; }
    if (fread(b, 1, HDR, f) != HDR) { err("not an NDP file (too short)"); goto done; }
    if (unpack(&h, b)) goto done;
    if (fseeko(f, 0, SEEK_END) || ftello(f) < (off_t)HDR + h.meta_len) { err("truncated NDP file"); goto done; }
    if (!(meta = malloc(h.meta_len + 1)) || fseeko(f, HDR, SEEK_SET) ||
        fread(meta, 1, h.meta_len, f) != h.meta_len) { err("cannot read metadata"); goto done; }
    meta[h.meta_len] = 0;
    if ((i = new_slot()) < 0) goto done;
    slots[i].loaded = 1; slots[i].h = h; slots[i].src = p; slots[i].meta = meta;
    p = NULL; meta = NULL;
done:
    if (f) fclose(f);
    free(p); free(meta);
    return i;
}

JNI(void, jniDeleteNDP)(JNIEnv *e, jclass c, jint i)
{
    slot *s = get(i);
    if (s) free_slot(s);
}

JNI(jint, jniSetNDPWorkPath)(JNIEnv *e, jclass c, jint i, jstring path)
{
    slot *s = get(i);
    struct stat st;
    char *p;
    if (!s) return -1;
    if (!(p = jdup(e, path)) || stat(p, &st) || !S_ISDIR(st.st_mode)) {
        err("work path %s is not a directory", p ? p : "(null)");
        free(p);
        return -1;
    }
    free(s->work);
    s->work = p;
    return 0;
}

JNI(void, jniSetNDPProductID)(JNIEnv *e, jclass c, jint i, jint v) { slot *s = get(i); if (s) s->h.product = (uint32_t)v; }
JNI(void, jniSetNDPApplicationID)(JNIEnv *e, jclass c, jint i, jint v) { slot *s = get(i); if (s) s->h.app = (uint32_t)v; }
/* Out-of-range ordinals are stored here and rejected by jniGenerateNDPFile. */
JNI(void, jniSetNDPSignatureType)(JNIEnv *e, jclass c, jint i, jint v) { slot *s = get(i); if (s) s->h.sig = (uint8_t)(v < 0 || v > 255 ? 255 : v); }
JNI(void, jniSetNDPDataCompressionType)(JNIEnv *e, jclass c, jint i, jint v) { slot *s = get(i); if (s) s->h.comp = (uint8_t)(v < 0 || v > 255 ? 255 : v); }
JNI(void, jniSetNDPEncryptionType)(JNIEnv *e, jclass c, jint i, jint v) { slot *s = get(i); if (s) s->h.enc = (uint8_t)(v < 0 || v > 255 ? 255 : v); }

/* len is a Java char count (String.length()), so the first len chars are taken. */
JNI(void, jniSetNDPMetaData)(JNIEnv *e, jclass c, jint i, jstring data, jint len)
{
    slot *s = get(i);
    if (!s) return;
    jsize n = data ? (*e)->GetStringLength(e, data) : 0;
    if (len < 0 || len > n) len = n;
    char *m = calloc((size_t)len * 3 + 1, 1); /* at most 3 bytes per UTF-16 unit, zeroed */
    if (!m) { err("out of memory"); return; }
    if (len) (*e)->GetStringUTFRegion(e, data, 0, len, m);
    free(s->meta);
    s->meta = m;
    s->h.meta_len = (uint32_t)strlen(m);
}

JNI(jint, jniSetNDPDataFromFile)(JNIEnv *e, jclass c, jint i, jstring path)
{
    slot *s = get(i);
    struct stat st;
    char *p;
    if (!s) return -1;
    if (!(p = jdup(e, path)) || stat(p, &st) || !S_ISREG(st.st_mode) || access(p, R_OK)) {
        err("cannot read data file %s", p ? p : "(null)");
        free(p);
        return -1;
    }
    free(s->data);
    s->data = p;
    return 0;
}

JNI(void, jniSetNDPPassword)(JNIEnv *e, jclass c, jint i, jstring password)
{
    slot *s = get(i);
    uint8_t check[16];
    if (!s) return;
    if (s->pw) { OPENSSL_cleanse(s->pw, strlen(s->pw)); free(s->pw); }
    s->pw = jdup(e, password);
    s->key_ok = 0;
    /* For a loaded package the key is derived now, so a wrong password is known at once. */
    if (s->loaded && s->h.enc && s->pw && !derive(s->pw, &s->h, s->key, check)) {
        s->key_ok = CRYPTO_memcmp(check, s->h.check, 16) == 0;
        if (!s->key_ok) err("wrong password");
    }
}

/* 1 when the payload is encrypted and no (correct) password has been set, else 0; -1 bad slot. */
JNI(jint, jniNdpRequiresPassword)(JNIEnv *e, jclass c, jint i)
{
    slot *s = get(i);
    if (!s) return -1;
    return s->h.enc == 1 && !(s->loaded ? s->key_ok : s->pw != NULL);
}

JNI(jint, jniGenerateNDPFile)(JNIEnv *e, jclass c, jint i, jstring path)
{
    slot *s = get(i);
    header h;
    uint8_t b[HDR], key[32], md[64];
    uint8_t *ad = NULL;
    FILE *in = NULL, *out = NULL;
    char *p = NULL;
    int rc = -1;
    if (!s) return -1;
    h = s->h;
    if (h.sig == 4) return err("signature type SIGN is not supported (no signing key)");
    if (h.sig > 3 || h.comp > 1 || h.enc > 1) return err("invalid signature/compression/encryption type");
    if (h.enc && !s->pw) return err("encryption requested but no password set");
    if (!(p = jdup(e, path))) return err("no output path");
    memset(h.salt, 0, 16); memset(h.iv, 0, 12); memset(h.tag, 0, 16); memset(h.check, 0, 16);
    h.iter = 0;
    h.payload_len = 0;
    if (h.enc) {
        h.iter = KDF_ITER;
        if (RAND_bytes(h.salt, 16) != 1 || RAND_bytes(h.iv, 12) != 1) { err("no randomness"); goto done; }
        if (derive(s->pw, &h, key, h.check)) goto done;
    }
    if (s->data && !(in = fopen(s->data, "rb"))) { err("cannot open data file %s", s->data); goto done; }
    if (!(out = fopen(p, "w+b"))) { err("cannot create %s", p); goto done; }
    pack(&h, b);
    if (fwrite(b, 1, HDR, out) != HDR || fwrite(s->meta ? s->meta : "", 1, h.meta_len, out) != h.meta_len) {
        err("write error"); goto done;
    }
    if (h.enc) { /* AAD: fixed header fields + metadata */
        if (!(ad = malloc(24 + h.meta_len))) { err("out of memory"); goto done; }
        memcpy(ad, b, 24); memcpy(ad + 24, s->meta ? s->meta : "", h.meta_len);
    }
    if (pump(in, UINT64_MAX, out, 1, h.comp, h.enc ? key : NULL, &h, ad, 24 + h.meta_len, &h.payload_len)) goto done;
    pack(&h, b); /* now with payload length and tag */
    if (fseeko(out, 0, SEEK_SET) || fwrite(b, 1, HDR, out) != HDR || fflush(out)) { err("write error"); goto done; }
    if (h.sig) {
        uint64_t n = HDR + (uint64_t)h.meta_len + h.payload_len;
        if (digest(out, n, h.sig, md) || fseeko(out, 0, SEEK_END) ||
            fwrite(md, 1, HASHLEN[h.sig], out) != (size_t)HASHLEN[h.sig]) { err("write error"); goto done; }
    }
    rc = 0;
done:
    if (in) fclose(in);
    if (out && fclose(out) && !rc) rc = err("write error");
    if (rc && out) unlink(p);
    OPENSSL_cleanse(key, sizeof key);
    free(ad); free(p);
    return rc;
}

/* 1: NDP file, 0: other file, -1: cannot tell (unreadable). */
JNI(jint, jniIsFileAnNDPFile)(JNIEnv *e, jclass c, jstring path)
{
    char *p = jdup(e, path);
    char b[8];
    FILE *f = p ? fopen(p, "rb") : NULL;
    int r = -1;
    if (!f) err("cannot open %s", p ? p : "(null)");
    else {
        size_t k = fread(b, 1, 8, f);
        r = ferror(f) ? err("read error") : k == 8 && !memcmp(b, MAGIC, 8);
        fclose(f);
    }
    free(p);
    return r;
}

JNI(jint, jniIsNDPEncrypted)(JNIEnv *e, jclass c, jint i)
{
    slot *s = get(i);
    return s ? s->h.enc == 1 : -1;
}

/* 1: intact, 0: damaged (size or digest mismatch), -1: cannot check. Type NONE only checks sizes. */
JNI(jint, jniVerifyNDP)(JNIEnv *e, jclass c, jint i)
{
    slot *s = get(i);
    uint8_t md[64], want[64];
    FILE *f;
    int r = -1;
    if (!s) return -1;
    if (!s->loaded) return err("verify needs a loaded NDP file");
    if (!(f = fopen(s->src, "rb"))) return err("cannot open %s", s->src);
    uint64_t n = HDR + (uint64_t)s->h.meta_len + s->h.payload_len;
    int hl = HASHLEN[s->h.sig];
    if (fseeko(f, 0, SEEK_END)) { err("seek error"); goto done; }
    if ((uint64_t)ftello(f) != n + hl) { err("NDP file size mismatch"); r = 0; goto done; }
    if (!hl) { r = 1; goto done; }
    if (digest(f, n, s->h.sig, md) || fread(want, 1, hl, f) != (size_t)hl) goto done;
    r = !CRYPTO_memcmp(md, want, hl);
    if (!r) err("NDP digest mismatch");
done:
    fclose(f);
    return r;
}

JNI(jint, jniGetNDPProductID)(JNIEnv *e, jclass c, jint i) { slot *s = get(i); return s ? (jint)s->h.product : -1; }
JNI(jint, jniGetNDPAppID)(JNIEnv *e, jclass c, jint i) { slot *s = get(i); return s ? (jint)s->h.app : -1; }

JNI(jstring, jniGetNDPMetaData)(JNIEnv *e, jclass c, jint i)
{
    slot *s = get(i);
    if (!s) return NULL;
    return mkstr(e, s->meta ? s->meta : "", s->meta ? s->h.meta_len : 0);
}

/* Extracts the payload to <work path>/payload; returns that path, or null on any failure. */
JNI(jstring, jniGetNDPData)(JNIEnv *e, jclass c, jint i)
{
    slot *s = get(i);
    char *dst = NULL, *tmp = NULL;
    uint8_t b[HDR], *ad = NULL;
    FILE *in = NULL, *out = NULL;
    jstring r = NULL;
    int ok = 0;
    if (!s) return NULL;
    if (!s->loaded) { err("no NDP file loaded"); return NULL; }
    if (!s->work) { err("no work path set"); return NULL; }
    if (s->h.enc && !s->key_ok) { err(s->pw ? "wrong password" : "password required"); return NULL; }
    size_t wl = strlen(s->work);
    if (!(dst = malloc(wl + 16)) || !(tmp = malloc(wl + 16))) { err("out of memory"); goto done; }
    sprintf(dst, "%s/payload", s->work);
    sprintf(tmp, "%s/payload.part", s->work);
    if (!(in = fopen(s->src, "rb")) || fseeko(in, HDR + (off_t)s->h.meta_len, SEEK_SET)) { err("cannot read %s", s->src); goto done; }
    if (!(out = fopen(tmp, "wb"))) { err("cannot create %s", tmp); goto done; }
    if (s->h.enc) {
        if (!(ad = malloc(24 + s->h.meta_len))) { err("out of memory"); goto done; }
        pack(&s->h, b);
        memcpy(ad, b, 24); memcpy(ad + 24, s->meta, s->h.meta_len);
    }
    if (pump(in, s->h.payload_len, out, 0, s->h.comp, s->h.enc ? s->key : NULL, &s->h, ad, 24 + s->h.meta_len, NULL)) goto done;
    ok = 1;
done:
    if (in) fclose(in);
    if (out && fclose(out) && ok) ok = 0, err("write error");
    if (ok && rename(tmp, dst)) ok = 0, err("cannot rename to %s", dst);
    if (!ok && tmp) unlink(tmp);
    if (ok) r = (*e)->NewStringUTF(e, dst);
    free(dst); free(tmp); free(ad);
    return r;
}

JNI(jstring, jniNdpGetError)(JNIEnv *e, jclass c)
{
    char copy[sizeof last_error];
    pthread_mutex_lock(&lock);
    memcpy(copy, last_error, sizeof copy);
    pthread_mutex_unlock(&lock);
    return mkstr(e, copy, strlen(copy));
}
