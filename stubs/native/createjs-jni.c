/*
 * createjs-jni: the native library that System.loadLibrary("createjs-jni") loads for the
 * com.ralnevan.android.createjs classes.
 *
 * Real:
 *   CreateJsPngReader   PNG decoding through libpng's progressive reader. The first chunk is only
 *                       looked at for the image size (the IHDR chunk); then every chunk is decoded
 *                       into an RGBA_4444 texture buffer.
 *   CreateJsJpegReader  JPEG decoding through libjpeg with a suspending source. Data is held until
 *                       the header is complete, which gives the size; then the scanlines are
 *                       decoded into an RGBA_8888 texture buffer as data arrives.
 *   CreateJsCache       getAccessTime/setAccessTime through stat and utime.
 *
 * Stand-in:
 *   CreateJsSound       the audio device. A plain stand-in that plays nothing: it keeps per-id
 *                       state (loaded, playing, volume); load reports 0 when the file exists.
 *
 * Build: gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux
 *        stubs/native/createjs-jni.c -lpng -ljpeg -o target/native/libcreatejs-jni.so
 */
#include <jni.h>

#include <pthread.h>
#include <setjmp.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/types.h>
#include <time.h>
#include <unistd.h>
#include <utime.h>

#include <png.h>
#include <jpeglib.h>

#define MAX_PARSERS 64
#define MAX_SOUNDS  256

/* Packs the image size as the Java side reads it: width in the high 16 bits, height in the low. */
static jint pack_size(unsigned long width, unsigned long height)
{
    if (width == 0 || height == 0 || width > 0x7FFF || height > 0xFFFF)
    {
        return -1;
    }
    return (jint)((width << 16) | height);
}

/* Takes a free slot in a parser table; returns its index, or -1 when the table is full. */
static int take_slot(void **table, void *parser, pthread_mutex_t *mutex)
{
    int id = -1;
    pthread_mutex_lock(mutex);
    for (int i = 0; i < MAX_PARSERS; i++)
    {
        if (table[i] == NULL)
        {
            table[i] = parser;
            id = i;
            break;
        }
    }
    pthread_mutex_unlock(mutex);
    return id;
}

static void *get_slot(void **table, jint id, pthread_mutex_t *mutex)
{
    void *parser = NULL;
    if (id >= 0 && id < MAX_PARSERS)
    {
        pthread_mutex_lock(mutex);
        parser = table[id];
        pthread_mutex_unlock(mutex);
    }
    return parser;
}

static void *release_slot(void **table, jint id, pthread_mutex_t *mutex)
{
    void *parser = NULL;
    if (id >= 0 && id < MAX_PARSERS)
    {
        pthread_mutex_lock(mutex);
        parser = table[id];
        table[id] = NULL;
        pthread_mutex_unlock(mutex);
    }
    return parser;
}

/* ------------------------------------------------------------------------------------------ */
/* PNG                                                                                          */
/* ------------------------------------------------------------------------------------------ */

typedef struct
{
    png_structp png;
    png_infop info;
    int failed;
    int done;
    int interlaced;
    png_uint_32 width;
    png_uint_32 height;
    /* Whole RGBA_8888 image, only for interlaced images, whose passes are combined here. */
    png_bytep image;
    /* The texture buffer of the current parseData call, and its size in bytes. */
    uint8_t *output;
    jlong capacity;
} PngParser;

static void *png_parsers[MAX_PARSERS];
static pthread_mutex_t png_mutex = PTHREAD_MUTEX_INITIALIZER;

static void png_info_callback(png_structp png, png_infop info)
{
    PngParser *parser = (PngParser *)png_get_progressive_ptr(png);
    int bit_depth, color_type, interlace_type;

    png_get_IHDR(png, info, &parser->width, &parser->height, &bit_depth, &color_type,
            &interlace_type, NULL, NULL);

    /* Everything becomes 8-bit RGBA: palette and low gray depths expanded, tRNS to alpha. */
    png_set_expand(png);
    png_set_strip_16(png);
    png_set_gray_to_rgb(png);
    png_set_filler(png, 0xFF, PNG_FILLER_AFTER);
    parser->interlaced = (interlace_type != PNG_INTERLACE_NONE);
    png_set_interlace_handling(png);
    png_read_update_info(png, info);

    if (png_get_rowbytes(png, info) != (png_size_t)parser->width * 4)
    {
        png_error(png, "unexpected row size");
    }
    if ((jlong)((size_t)parser->width * parser->height * 2) > parser->capacity)
    {
        png_error(png, "texture buffer too small");
    }
    if (parser->interlaced)
    {
        parser->image = (png_bytep)calloc((size_t)parser->width * parser->height, 4);
        if (parser->image == NULL)
        {
            png_error(png, "out of memory");
        }
    }
}

static void png_row_callback(png_structp png, png_bytep new_row, png_uint_32 row, int pass)
{
    PngParser *parser = (PngParser *)png_get_progressive_ptr(png);
    png_bytep source = new_row;

    (void)pass;
    if (new_row == NULL || row >= parser->height || parser->output == NULL)
    {
        return;
    }
    if (parser->interlaced)
    {
        source = parser->image + (size_t)row * parser->width * 4;
        png_progressive_combine_row(png, source, new_row);
    }

    /* RGBA_4444 as GL_UNSIGNED_SHORT_4_4_4_4 reads it: one native-order short, red in the top
       nibble and alpha in the bottom one. */
    uint16_t *target = (uint16_t *)(parser->output + (size_t)row * parser->width * 2);
    for (png_uint_32 x = 0; x < parser->width; x++)
    {
        const png_bytep pixel = source + x * 4;
        target[x] = (uint16_t)(((pixel[0] >> 4) << 12) | ((pixel[1] >> 4) << 8)
                | ((pixel[2] >> 4) << 4) | (pixel[3] >> 4));
    }
}

static void png_end_callback(png_structp png, png_infop info)
{
    PngParser *parser = (PngParser *)png_get_progressive_ptr(png);
    (void)info;
    parser->done = 1;
}

static void png_free_parser(PngParser *parser)
{
    if (parser != NULL)
    {
        png_destroy_read_struct(&parser->png, &parser->info, NULL);
        free(parser->image);
        free(parser);
    }
}

/* The size argument is not needed: libpng takes the data as it comes. */
JNIEXPORT jint JNICALL Java_com_ralnevan_android_createjs_CreateJsPngReader_createParser(
        JNIEnv *env, jclass clazz, jint size)
{
    (void)env; (void)clazz; (void)size;
    PngParser *parser = (PngParser *)calloc(1, sizeof(PngParser));
    if (parser == NULL)
    {
        return -1;
    }
    parser->png = png_create_read_struct(PNG_LIBPNG_VER_STRING, NULL, NULL, NULL);
    if (parser->png != NULL)
    {
        parser->info = png_create_info_struct(parser->png);
    }
    if (parser->info == NULL)
    {
        png_free_parser(parser);
        return -1;
    }
    png_set_progressive_read_fn(parser->png, parser, png_info_callback, png_row_callback,
            png_end_callback);

    const int id = take_slot(png_parsers, parser, &png_mutex);
    if (id < 0)
    {
        png_free_parser(parser);
    }
    return id;
}

JNIEXPORT jint JNICALL Java_com_ralnevan_android_createjs_CreateJsPngReader_destroyParser(
        JNIEnv *env, jclass clazz, jint id)
{
    (void)env; (void)clazz;
    PngParser *parser = (PngParser *)release_slot(png_parsers, id, &png_mutex);
    if (parser == NULL)
    {
        return -1;
    }
    png_free_parser(parser);
    return 0;
}

/*
 * Without a buffer: reads the size from the signature and IHDR chunk at the start of the data and
 * consumes nothing; returns (width << 16) | height, 0 when the data is too short, -1 when it is no
 * PNG. With a buffer: decodes the data into it; returns 1 once the image is complete, 0 while more
 * is needed, -1 after an error.
 */
JNIEXPORT jint JNICALL Java_com_ralnevan_android_createjs_CreateJsPngReader_parseData(
        JNIEnv *env, jclass clazz, jint id, jbyteArray data, jint offset, jint size, jobject buffer)
{
    (void)clazz;
    PngParser *parser = (PngParser *)get_slot(png_parsers, id, &png_mutex);
    if (parser == NULL || parser->failed || data == NULL || size <= 0)
    {
        return -1;
    }

    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    if (bytes == NULL)
    {
        return -1;
    }
    png_bytep chunk = (png_bytep)bytes + offset;
    jint result;

    if (buffer == NULL)
    {
        if (size >= 8 && png_sig_cmp(chunk, 0, 8) != 0)
        {
            result = -1;
        }
        else if (size < 24)
        {
            result = 0;
        }
        else if (memcmp(chunk + 12, "IHDR", 4) != 0)
        {
            result = -1;
        }
        else
        {
            const unsigned long width = png_get_uint_32(chunk + 16);
            const unsigned long height = png_get_uint_32(chunk + 20);
            result = pack_size(width, height);
        }
    }
    else if (parser->done)
    {
        result = 1;
    }
    else
    {
        parser->output = (uint8_t *)(*env)->GetDirectBufferAddress(env, buffer);
        parser->capacity = (*env)->GetDirectBufferCapacity(env, buffer);
        if (parser->output == NULL)
        {
            parser->failed = 1;
            result = -1;
        }
        else if (setjmp(png_jmpbuf(parser->png)))
        {
            parser->failed = 1;
            result = -1;
        }
        else
        {
            png_process_data(parser->png, parser->info, chunk, (png_size_t)size);
            result = parser->done ? 1 : 0;
        }
        parser->output = NULL;
    }

    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return result;
}

/* ------------------------------------------------------------------------------------------ */
/* JPEG                                                                                         */
/* ------------------------------------------------------------------------------------------ */

enum
{
    JPEG_STATE_HEADER,
    JPEG_STATE_START,
    JPEG_STATE_SCANLINES,
    JPEG_STATE_FINISH,
    JPEG_STATE_DONE,
    JPEG_STATE_ERROR
};

typedef struct
{
    struct jpeg_error_mgr error;
    jmp_buf jump;
} JpegError;

typedef struct
{
    struct jpeg_decompress_struct cinfo;
    JpegError error;
    struct jpeg_source_mgr source;
    /* Data held but not yet consumed by libjpeg; source.next_input_byte points into it. */
    JOCTET *data;
    size_t capacity;
    /* Bytes libjpeg asked to skip beyond the data held so far. */
    size_t skip;
    int state;
    /* Set when the chunk that completed the header is already held: the caller hands the same
       chunk again with the buffer, and it must not be added twice. */
    int held;
    unsigned long width;
    unsigned long height;
    JSAMPLE *row;
} JpegParser;

static void *jpeg_parsers[MAX_PARSERS];
static pthread_mutex_t jpeg_mutex = PTHREAD_MUTEX_INITIALIZER;

static void jpeg_error_exit(j_common_ptr cinfo)
{
    JpegError *error = (JpegError *)cinfo->err;
    longjmp(error->jump, 1);
}

static void jpeg_source_init(j_decompress_ptr cinfo)
{
    (void)cinfo;
}

/* Suspends: the rest of the data arrives with a later parseData call. */
static boolean jpeg_source_fill(j_decompress_ptr cinfo)
{
    (void)cinfo;
    return FALSE;
}

static void jpeg_source_skip(j_decompress_ptr cinfo, long count)
{
    JpegParser *parser = (JpegParser *)cinfo->client_data;
    struct jpeg_source_mgr *source = cinfo->src;
    if (count <= 0)
    {
        return;
    }
    if ((size_t)count > source->bytes_in_buffer)
    {
        parser->skip += (size_t)count - source->bytes_in_buffer;
        source->next_input_byte += source->bytes_in_buffer;
        source->bytes_in_buffer = 0;
    }
    else
    {
        source->next_input_byte += count;
        source->bytes_in_buffer -= (size_t)count;
    }
}

static void jpeg_source_term(j_decompress_ptr cinfo)
{
    (void)cinfo;
}

/* Keeps the unconsumed data and adds the chunk after it. */
static int jpeg_append(JpegParser *parser, const JOCTET *chunk, size_t length)
{
    struct jpeg_source_mgr *source = &parser->source;
    const size_t remaining = source->bytes_in_buffer;

    if (parser->skip > 0)
    {
        const size_t skipped = parser->skip < length ? parser->skip : length;
        parser->skip -= skipped;
        chunk += skipped;
        length -= skipped;
    }
    if (remaining > 0 && source->next_input_byte != parser->data)
    {
        memmove(parser->data, source->next_input_byte, remaining);
    }
    if (remaining + length > parser->capacity)
    {
        const size_t capacity = (remaining + length) * 2;
        JOCTET *data = (JOCTET *)realloc(parser->data, capacity);
        if (data == NULL)
        {
            return -1;
        }
        parser->data = data;
        parser->capacity = capacity;
    }
    if (length > 0)
    {
        memcpy(parser->data + remaining, chunk, length);
    }
    source->next_input_byte = parser->data;
    source->bytes_in_buffer = remaining + length;
    return 0;
}

/* Runs the decoder as far as the held data allows. Returns 1 when done, 0 when suspended. */
static int jpeg_decode(JpegParser *parser, uint8_t *output)
{
    struct jpeg_decompress_struct *cinfo = &parser->cinfo;

    if (parser->state == JPEG_STATE_START)
    {
        if (!jpeg_start_decompress(cinfo))
        {
            return 0;
        }
        if (cinfo->output_width != parser->width || cinfo->output_components != 3)
        {
            longjmp(parser->error.jump, 1);
        }
        parser->row = (JSAMPLE *)malloc((size_t)cinfo->output_width * 3);
        if (parser->row == NULL)
        {
            longjmp(parser->error.jump, 1);
        }
        parser->state = JPEG_STATE_SCANLINES;
    }
    if (parser->state == JPEG_STATE_SCANLINES)
    {
        while (cinfo->output_scanline < cinfo->output_height)
        {
            const JDIMENSION y = cinfo->output_scanline;
            JSAMPROW rows[1] = { parser->row };
            if (jpeg_read_scanlines(cinfo, rows, 1) == 0)
            {
                return 0;
            }
            /* RGBA_8888: bytes R, G, B, A with an opaque alpha. */
            uint8_t *target = output + (size_t)y * parser->width * 4;
            for (unsigned long x = 0; x < parser->width; x++)
            {
                target[x * 4 + 0] = parser->row[x * 3 + 0];
                target[x * 4 + 1] = parser->row[x * 3 + 1];
                target[x * 4 + 2] = parser->row[x * 3 + 2];
                target[x * 4 + 3] = 0xFF;
            }
        }
        parser->state = JPEG_STATE_FINISH;
    }
    if (parser->state == JPEG_STATE_FINISH)
    {
        if (!jpeg_finish_decompress(cinfo))
        {
            return 0;
        }
        parser->state = JPEG_STATE_DONE;
    }
    return parser->state == JPEG_STATE_DONE ? 1 : 0;
}

static void jpeg_free_parser(JpegParser *parser)
{
    if (parser != NULL)
    {
        jpeg_destroy_decompress(&parser->cinfo);
        free(parser->data);
        free(parser->row);
        free(parser);
    }
}

/* The type argument is not needed: the output is always RGBA_8888. */
JNIEXPORT jint JNICALL Java_com_ralnevan_android_createjs_CreateJsJpegReader_createParser(
        JNIEnv *env, jclass clazz, jint type)
{
    (void)env; (void)clazz; (void)type;
    JpegParser *parser = (JpegParser *)calloc(1, sizeof(JpegParser));
    if (parser == NULL)
    {
        return -1;
    }
    parser->cinfo.err = jpeg_std_error(&parser->error.error);
    parser->error.error.error_exit = jpeg_error_exit;
    if (setjmp(parser->error.jump))
    {
        jpeg_free_parser(parser);
        return -1;
    }
    jpeg_create_decompress(&parser->cinfo);
    parser->cinfo.client_data = parser;
    parser->source.init_source = jpeg_source_init;
    parser->source.fill_input_buffer = jpeg_source_fill;
    parser->source.skip_input_data = jpeg_source_skip;
    parser->source.resync_to_restart = jpeg_resync_to_restart;
    parser->source.term_source = jpeg_source_term;
    parser->source.next_input_byte = NULL;
    parser->source.bytes_in_buffer = 0;
    parser->cinfo.src = &parser->source;
    parser->state = JPEG_STATE_HEADER;

    const int id = take_slot(jpeg_parsers, parser, &jpeg_mutex);
    if (id < 0)
    {
        jpeg_free_parser(parser);
    }
    return id;
}

/*
 * Without a buffer: holds the data until the header is complete; returns (width << 16) | height
 * then, 0 while the header is incomplete, -1 on an error. With a buffer: decodes what the data
 * allows into it (a chunk already held for the header is not added again); returns 1 once the
 * image is complete, 0 while more is needed, -1 after an error.
 */
JNIEXPORT jint JNICALL Java_com_ralnevan_android_createjs_CreateJsJpegReader_parseData(
        JNIEnv *env, jclass clazz, jint id, jbyteArray data, jint offset, jint length, jobject buffer)
{
    (void)clazz;
    JpegParser *parser = (JpegParser *)get_slot(jpeg_parsers, id, &jpeg_mutex);
    if (parser == NULL || parser->state == JPEG_STATE_ERROR || data == NULL || length <= 0)
    {
        return -1;
    }

    uint8_t *output = NULL;
    if (buffer != NULL)
    {
        output = (uint8_t *)(*env)->GetDirectBufferAddress(env, buffer);
        if (output == NULL || parser->state == JPEG_STATE_HEADER
                || (*env)->GetDirectBufferCapacity(env, buffer)
                        < (jlong)(parser->width * parser->height * 4))
        {
            parser->state = JPEG_STATE_ERROR;
            return -1;
        }
        if (parser->state == JPEG_STATE_DONE)
        {
            return 1;
        }
    }

    if (buffer != NULL && parser->held)
    {
        parser->held = 0;
    }
    else
    {
        jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
        if (bytes == NULL)
        {
            return -1;
        }
        const int appended = jpeg_append(parser, (const JOCTET *)bytes + offset, (size_t)length);
        (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
        if (appended < 0)
        {
            parser->state = JPEG_STATE_ERROR;
            return -1;
        }
    }

    if (setjmp(parser->error.jump))
    {
        parser->state = JPEG_STATE_ERROR;
        return -1;
    }

    if (parser->state == JPEG_STATE_HEADER)
    {
        if (jpeg_read_header(&parser->cinfo, TRUE) != JPEG_HEADER_OK)
        {
            return 0;
        }
        parser->cinfo.out_color_space = JCS_RGB;
        parser->width = parser->cinfo.image_width;
        parser->height = parser->cinfo.image_height;
        parser->state = JPEG_STATE_START;
        parser->held = 1;
    }

    if (buffer == NULL)
    {
        return pack_size(parser->width, parser->height);
    }
    return jpeg_decode(parser, output);
}

/* The buffer is the texture the data was decoded into; the parser only releases its own data. */
JNIEXPORT jint JNICALL Java_com_ralnevan_android_createjs_CreateJsJpegReader_destroyParser(
        JNIEnv *env, jclass clazz, jint id, jobject buffer)
{
    (void)env; (void)clazz; (void)buffer;
    JpegParser *parser = (JpegParser *)release_slot(jpeg_parsers, id, &jpeg_mutex);
    if (parser == NULL)
    {
        return -1;
    }
    jpeg_free_parser(parser);
    return 0;
}

/* ------------------------------------------------------------------------------------------ */
/* Cache access time                                                                           */
/* ------------------------------------------------------------------------------------------ */

/* Seconds since the epoch of the file's last access, or -1 when it cannot be read. */
JNIEXPORT jint JNICALL Java_com_ralnevan_android_createjs_CreateJsCache_getAccessTime(
        JNIEnv *env, jclass clazz, jstring path)
{
    (void)clazz;
    if (path == NULL)
    {
        return -1;
    }
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    if (name == NULL)
    {
        return -1;
    }
    struct stat status;
    const int result = stat(name, &status);
    (*env)->ReleaseStringUTFChars(env, path, name);
    return result == 0 ? (jint)status.st_atime : -1;
}

/* Sets the file's access time to now and keeps its modification time, which cache updates compare
   with the manifest. Returns 0, or -1 on failure. */
JNIEXPORT jint JNICALL Java_com_ralnevan_android_createjs_CreateJsCache_setAccessTime(
        JNIEnv *env, jclass clazz, jstring path)
{
    (void)clazz;
    if (path == NULL)
    {
        return -1;
    }
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    if (name == NULL)
    {
        return -1;
    }
    struct stat status;
    int result = stat(name, &status);
    if (result == 0)
    {
        struct utimbuf times;
        times.actime = time(NULL);
        times.modtime = status.st_mtime;
        result = utime(name, &times);
    }
    (*env)->ReleaseStringUTFChars(env, path, name);
    return result == 0 ? 0 : -1;
}

/* ------------------------------------------------------------------------------------------ */
/* Sound: plain stand-in for the audio device                                                  */
/* ------------------------------------------------------------------------------------------ */

typedef struct
{
    int loaded;
    int playing;
    int volume;
} Sound;

static Sound sounds[MAX_SOUNDS];
static int player_created = 0;
static pthread_mutex_t sound_mutex = PTHREAD_MUTEX_INITIALIZER;

static Sound *get_sound(jint id)
{
    return (id >= 0 && id < MAX_SOUNDS) ? &sounds[id] : NULL;
}

JNIEXPORT void JNICALL Java_com_ralnevan_android_createjs_CreateJsSound_createPlayer(
        JNIEnv *env, jclass clazz)
{
    (void)env; (void)clazz;
    pthread_mutex_lock(&sound_mutex);
    memset(sounds, 0, sizeof(sounds));
    player_created = 1;
    pthread_mutex_unlock(&sound_mutex);
}

JNIEXPORT void JNICALL Java_com_ralnevan_android_createjs_CreateJsSound_destroyPlayer(
        JNIEnv *env, jclass clazz)
{
    (void)env; (void)clazz;
    pthread_mutex_lock(&sound_mutex);
    memset(sounds, 0, sizeof(sounds));
    player_created = 0;
    pthread_mutex_unlock(&sound_mutex);
}

/* Returns 0 when the player exists and the file is a readable regular file, else -1. */
JNIEXPORT jint JNICALL Java_com_ralnevan_android_createjs_CreateJsSound_load(
        JNIEnv *env, jclass clazz, jint id, jstring file_name)
{
    (void)clazz;
    if (file_name == NULL)
    {
        return -1;
    }
    const char *name = (*env)->GetStringUTFChars(env, file_name, NULL);
    if (name == NULL)
    {
        return -1;
    }
    struct stat status;
    const int exists = stat(name, &status) == 0 && S_ISREG(status.st_mode)
            && access(name, R_OK) == 0;
    (*env)->ReleaseStringUTFChars(env, file_name, name);

    int result = -1;
    pthread_mutex_lock(&sound_mutex);
    Sound *sound = get_sound(id);
    if (player_created && sound != NULL && exists)
    {
        sound->loaded = 1;
        sound->playing = 0;
        sound->volume = 100;
        result = 0;
    }
    pthread_mutex_unlock(&sound_mutex);
    return result;
}

/* Waits for a loaded sound and returns its duration; nothing is decoded here, so that is 0. */
JNIEXPORT jint JNICALL Java_com_ralnevan_android_createjs_CreateJsSound_wait(
        JNIEnv *env, jclass clazz, jint id, jint length)
{
    (void)env; (void)clazz; (void)length;
    pthread_mutex_lock(&sound_mutex);
    Sound *sound = get_sound(id);
    const int result = (sound != NULL && sound->loaded) ? 0 : -1;
    pthread_mutex_unlock(&sound_mutex);
    return result;
}

static jint start_sound(jint id)
{
    pthread_mutex_lock(&sound_mutex);
    Sound *sound = get_sound(id);
    int result = -1;
    if (sound != NULL && sound->loaded)
    {
        sound->playing = 1;
        result = 0;
    }
    pthread_mutex_unlock(&sound_mutex);
    return result;
}

JNIEXPORT jint JNICALL Java_com_ralnevan_android_createjs_CreateJsSound_play(
        JNIEnv *env, jclass clazz, jint id, jint length, jint delay)
{
    (void)env; (void)clazz; (void)length; (void)delay;
    return start_sound(id);
}

JNIEXPORT jint JNICALL Java_com_ralnevan_android_createjs_CreateJsSound_playOnce(
        JNIEnv *env, jclass clazz, jint id, jint delay)
{
    (void)env; (void)clazz; (void)delay;
    return start_sound(id);
}

JNIEXPORT jint JNICALL Java_com_ralnevan_android_createjs_CreateJsSound_stop(
        JNIEnv *env, jclass clazz, jint id)
{
    (void)env; (void)clazz;
    pthread_mutex_lock(&sound_mutex);
    Sound *sound = get_sound(id);
    int result = -1;
    if (sound != NULL && sound->loaded)
    {
        sound->playing = 0;
        result = 0;
    }
    pthread_mutex_unlock(&sound_mutex);
    return result;
}

JNIEXPORT jint JNICALL Java_com_ralnevan_android_createjs_CreateJsSound_setVolume(
        JNIEnv *env, jclass clazz, jint id, jint volume)
{
    (void)env; (void)clazz;
    pthread_mutex_lock(&sound_mutex);
    Sound *sound = get_sound(id);
    int result = -1;
    if (sound != NULL && sound->loaded)
    {
        sound->volume = volume;
        result = 0;
    }
    pthread_mutex_unlock(&sound_mutex);
    return result;
}

JNIEXPORT jint JNICALL Java_com_ralnevan_android_createjs_CreateJsSound_unload(
        JNIEnv *env, jclass clazz, jint id)
{
    (void)env; (void)clazz;
    pthread_mutex_lock(&sound_mutex);
    Sound *sound = get_sound(id);
    int result = -1;
    if (sound != NULL && sound->loaded)
    {
        memset(sound, 0, sizeof(Sound));
        result = 0;
    }
    pthread_mutex_unlock(&sound_mutex);
    return result;
}

/* Stops the sound with the id, or every sound for an id outside the table. */
JNIEXPORT void JNICALL Java_com_ralnevan_android_createjs_CreateJsSound_resetPlayer(
        JNIEnv *env, jclass clazz, jint id)
{
    (void)env; (void)clazz;
    pthread_mutex_lock(&sound_mutex);
    Sound *sound = get_sound(id);
    if (sound != NULL)
    {
        sound->playing = 0;
    }
    else
    {
        for (int i = 0; i < MAX_SOUNDS; i++)
        {
            sounds[i].playing = 0;
        }
    }
    pthread_mutex_unlock(&sound_mutex);
}
