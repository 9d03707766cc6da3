/*
 * libJdcAuth: BaseAuthCode.stringFromJNI returns the lower-case hex MD5 of its input's UTF-8 bytes.
 * The digest holds no secret; the server computes the same one. MD5 as in RFC 1321.
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>

static const uint32_t K[64] = {
	0xd76aa478, 0xe8c7b756, 0x242070db, 0xc1bdceee, 0xf57c0faf, 0x4787c62a, 0xa8304613, 0xfd469501,
	0x698098d8, 0x8b44f7af, 0xffff5bb1, 0x895cd7be, 0x6b901122, 0xfd987193, 0xa679438e, 0x49b40821,
	0xf61e2562, 0xc040b340, 0x265e5a51, 0xe9b6c7aa, 0xd62f105d, 0x02441453, 0xd8a1e681, 0xe7d3fbc8,
	0x21e1cde6, 0xc33707d6, 0xf4d50d87, 0x455a14ed, 0xa9e3e905, 0xfcefa3f8, 0x676f02d9, 0x8d2a4c8a,
	0xfffa3942, 0x8771f681, 0x6d9d6122, 0xfde5380c, 0xa4beea44, 0x4bdecfa9, 0xf6bb4b60, 0xbebfbc70,
	0x289b7ec6, 0xeaa127fa, 0xd4ef3085, 0x04881d05, 0xd9d4d039, 0xe6db99e5, 0x1fa27cf8, 0xc4ac5665,
	0xf4292244, 0x432aff97, 0xab9423a7, 0xfc93a039, 0x655b59c3, 0x8f0ccc92, 0xffeff47d, 0x85845dd1,
	0x6fa87e4f, 0xfe2ce6e0, 0xa3014314, 0x4e0811a1, 0xf7537e82, 0xbd3af235, 0x2ad7d2bb, 0xeb86d391
};
static const int R[16] = { 7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21 };

static void md5_block(uint32_t h[4], const unsigned char *p)
{
	uint32_t m[16], a = h[0], b = h[1], c = h[2], d = h[3], f, t;
	int i, g;
	for (i = 0; i < 16; i++)
		m[i] = p[i * 4] | p[i * 4 + 1] << 8 | p[i * 4 + 2] << 16 | (uint32_t) p[i * 4 + 3] << 24;
	for (i = 0; i < 64; i++) {
		if (i < 16) { f = (b & c) | (~b & d); g = i; }
		else if (i < 32) { f = (d & b) | (~d & c); g = (5 * i + 1) % 16; }
		else if (i < 48) { f = b ^ c ^ d; g = (3 * i + 5) % 16; }
		else { f = c ^ (b | ~d); g = (7 * i) % 16; }
		t = a + f + K[i] + m[g];
		a = d; d = c; c = b;
		b += (t << R[i / 16 * 4 + i % 4]) | (t >> (32 - R[i / 16 * 4 + i % 4]));
	}
	h[0] += a; h[1] += b; h[2] += c; h[3] += d;
}

static void md5_hex(const unsigned char *msg, size_t len, char out[33])
{
	uint32_t h[4] = { 0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476 };
	unsigned char tail[128];
	size_t i, rest = len % 64, tlen = rest < 56 ? 64 : 128;
	uint64_t bits = (uint64_t) len * 8;
	for (i = 0; i + 64 <= len; i += 64)
		md5_block(h, msg + i);
	memset(tail, 0, sizeof(tail));
	memcpy(tail, msg + len - rest, rest);
	tail[rest] = 0x80;
	for (i = 0; i < 8; i++)
		tail[tlen - 8 + i] = (unsigned char) (bits >> (8 * i));
	md5_block(h, tail);
	if (tlen == 128)
		md5_block(h, tail + 64);
	for (i = 0; i < 16; i++) {
		unsigned char byte = (unsigned char) (h[i / 4] >> (8 * (i % 4)));
		out[i * 2] = "0123456789abcdef"[byte >> 4];
		out[i * 2 + 1] = "0123456789abcdef"[byte & 15];
	}
	out[32] = 0;
}

JNIEXPORT jstring JNICALL Java_com_telvavia_hbjj_base_BaseAuthCode_stringFromJNI(JNIEnv *env, jobject thiz, jstring data, jobject context)
{
	char hex[33];
	const char *s = (*env)->GetStringUTFChars(env, data, NULL);
	md5_hex((const unsigned char *) s, strlen(s), hex);
	(*env)->ReleaseStringUTFChars(env, data, s);
	return (*env)->NewStringUTF(env, hex);
}
